// Stand-in for the QuickBlox SDK: custom-object requests against the in-process backend (com.quickblox.QBBackend).
package com.quickblox.customobjects;

import com.quickblox.QBBackend;
import com.quickblox.core.Performer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Map;

public class QBCustomObjects {

    /** The records of the class whose fields (or "_id") equal every eq filter of the builder. */
    public static Performer<ArrayList<QBCustomObject>> getObjects(final String className, final QBRequestGetBuilder builder) {
        return new Performer<>(new Performer.Request<ArrayList<QBCustomObject>>() {
            @Override
            public ArrayList<QBCustomObject> run() throws QBResponseException {
                ArrayList<QBCustomObject> result = new ArrayList<>();
                Map<String, Object> filters = builder == null ? null : builder.getEquals();
                for (String id : QBBackend.findObjects(className, filters)) {
                    result.add(toObject(className, id));
                }
                return result;
            }
        });
    }

    /** Stores the record under a new id and returns it. */
    public static Performer<QBCustomObject> createObject(final QBCustomObject object) {
        return new Performer<>(new Performer.Request<QBCustomObject>() {
            @Override
            public QBCustomObject run() throws QBResponseException {
                String id = QBBackend.createObject(object.getClassName(), object.getFields());
                return toObject(object.getClassName(), id);
            }
        });
    }

    /** Merges the fields set into the stored record and returns the whole record. */
    public static Performer<QBCustomObject> updateObject(final QBCustomObject object, QBRequestUpdateBuilder builder) {
        // The builder is ignored here, unlike the SDK, which sends its update operations along
        // with the request.
        return new Performer<>(new Performer.Request<QBCustomObject>() {
            @Override
            public QBCustomObject run() throws QBResponseException {
                if (QBBackend.getObject(object.getClassName(), object.getCustomObjectId()) == null) {
                    throw new QBResponseException(404, "Object not found: " + object.getCustomObjectId());
                }
                QBBackend.updateObject(object.getClassName(), object.getCustomObjectId(), object.getFields());
                return toObject(object.getClassName(), object.getCustomObjectId());
            }
        });
    }

    private static QBCustomObject toObject(String className, String id) {
        QBCustomObject object = new QBCustomObject();
        object.setClassName(className);
        object.setCustomObjectId(id);
        object.getFields().putAll(QBBackend.getObject(className, id));
        return object;
    }
}
