// Stand-in for the QuickBlox SDK: a custom-object record (class name, id, fields).
package com.quickblox.customobjects.model;

import java.util.HashMap;

public class QBCustomObject {
    private String className;
    private String customObjectId;
    private HashMap<String, Object> fields = new HashMap<>();
    /**
     * Kept only: createObject stores just the class name and fields, unlike the SDK, which sends
     * these permissions with the new record.
     */
    private QBPermissions permission;

    public QBCustomObject() {
    }

    public Object get(String field) {
        return fields.get(field);
    }

    public void putString(String field, String value) {
        fields.put(field, value);
    }

    public void putInteger(String field, Integer value) {
        fields.put(field, value);
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields == null ? new HashMap<String, Object>() : fields;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPermission(QBPermissions permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return "QBCustomObject{className='" + className + "', id='" + customObjectId + "', fields=" + fields + "}";
    }
}
