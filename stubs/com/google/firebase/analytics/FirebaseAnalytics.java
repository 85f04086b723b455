// Stand-in for Firebase Analytics (com.google.firebase.analytics): keeps the logged events on the device, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> events = new ArrayList<>();
    private String userId;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application (a new process starts a new one). */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Records the event with the user id set at the time; a run reads them with getEvents. */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        Log.i("FirebaseAnalytics", "event " + name + " user=" + userId + " params=" + params);
    }

    /** The names of the logged events, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
