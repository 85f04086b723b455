package com.ralnedor.eyecuraandroid.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Receives the pushes sent to this device and hands each on as the "new-push-event" local
 * broadcast, which CoreApp turns into a notification.
 */
public class PushListener extends BroadcastReceiver {
    private static final String TAG = PushListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String from = intent.getStringExtra("from");
        Log.d(TAG, "Push from " + from + ": " + message);

        Intent pushEvent = new Intent("new-push-event");
        pushEvent.putExtra("message", message);
        pushEvent.putExtra("from", from);
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushEvent);
    }
}
