/*
 * Callback for JSONParser: gets the reply, or null on failure, with the action name.
 */
package com.ralnedor.eyecuraandroid.utils;

import org.json.JSONObject;

public interface JSONResponseInterface {
    void postResult(JSONObject result, String actionName);
}
