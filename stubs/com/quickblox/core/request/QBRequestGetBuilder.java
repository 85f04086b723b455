// Stand-in for the QuickBlox SDK: filters of a custom-object query (field equals value).
package com.quickblox.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class QBRequestGetBuilder {
    private final Map<String, Object> equals = new LinkedHashMap<>();

    public QBRequestGetBuilder eq(String field, Object value) {
        equals.put(field, value);
        return this;
    }

    /** The eq filters, read by the backend. */
    public Map<String, Object> getEquals() {
        return equals;
    }
}
