// Stand-in for the QuickBlox SDK: who may read, update and delete a custom-object record.
package com.quickblox.customobjects.model;

public class QBPermissions {
    private String readPermission;
    private String updatePermission;
    private String deletePermission;

    public void setReadPermission(String level) {
        readPermission = level;
    }

    public void setUpdatePermission(String level) {
        updatePermission = level;
    }

    public void setDeletePermission(String level) {
        deletePermission = level;
    }

    @Override
    public String toString() {
        return "QBPermissions{read=" + readPermission + ", update=" + updatePermission + ", delete=" + deletePermission + "}";
    }
}
