/*
 * Posts a JSON object to a URL with Volley and hands the reply, or null on any failure, to a
 * JSONResponseInterface along with the caller's action name. Each call first runs
 * initializeSSLContext, then builds the POST request, sets its retry policy and adds it to one
 * static queue created on first use. The url and params fields are overwritten on every call, so
 * they only hold the latest request's values.
 */
package com.ralnedor.eyecuraandroid.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class JSONParser {

    private String TAG = JSONParser.class.getSimpleName();
    private String url;
    private JSONObject params;
    /**
     * Static so that all instances share it; it stays null until the first getJSONFromUrl call.
     */
    private static RequestQueue requestQueue;

    /**
     * Requests a TLSv1.2 SSL context and lets ProviderInstaller update the Security Provider
     * through Google Play services if needed. Errors are only logged.
     */
    public static void initializeSSLContext(Context context){
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) { e.printStackTrace();}
        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public void getJSONFromUrl(Context context, String url, JSONObject params, final JSONResponseInterface callback, final String actionName) {
        initializeSSLContext(context);
        Log.d(TAG, "getJsonFromUrl called");
        this.url = url;
        this.params = params;
        // params must not be null, as toString is called on it here before the request is built.
        Log.d(TAG, "Request params:" + params.toString());
        JsonObjectRequest jRequest = new JsonObjectRequest(Request.Method.POST, this.url, this.params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Response success: " + response.toString());
                // Volley delivers this on the main thread; actionName lets one callback tell apart
                // which request answered.
                callback.postResult(response, actionName);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Response error: " + error.toString());
                // The error itself is only logged; callers see just a null result, so postResult
                // must check for null.
                callback.postResult(null, actionName);
            }
        }
        );
        // Timeout of 0 ms, one retry, backoff multiplier 1.0; the timeout grows by timeout times
        // multiplier, so 0 stays 0 on the retry.
        jRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));
        // One request queue, on the application context, with its worker threads serves every call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // Adding only queues the request, so this method returns before any response arrives.
        requestQueue.add(jRequest);
    }
}
