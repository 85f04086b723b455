/*
 * Application class that keeps itself in a static field and, at startup, turns in-process
 * "new-push-event" broadcasts into system notifications. onCreate stores the instance before
 * initNotificationHandler runs, because that method reads it back through getInstance to decode
 * the large icon. Each received broadcast builds a notification titled with its "message" extra
 * whose tap relaunches the app, makes sure the "channel_1" channel exists on Android O and later,
 * and posts it under an id from NotificationID.getID().
 */
package com.ralnedor.qbcore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.branch.referral.BranchApp;

public class CoreApp extends BranchApp{
    private static CoreApp instance;
    public static final String TAG = "CoreApp";
    /**
     * Decoded once at startup and reused as the large icon of each notification.
     */
    Bitmap icon;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        initNotificationHandler();
    }

    public void initNotificationHandler() {
        icon = BitmapFactory.decodeResource(CoreApp.getInstance()
                        .getResources(),
                R.drawable.ic_motion_detection_notify);

        // Only local broadcasts in this process reach the receiver, and senders must use this
        // exact action string.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushBroadcastReceiver,
                new IntentFilter("new-push-event"));
    }

    private BroadcastReceiver pushBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // The "from" extra only appears in the log line.
            String from = intent.getStringExtra("from");
            Log.i(TAG, "Receiving message: " + message + ", from " + from);
            // Launch intent of this package, so tapping the notification opens the app or brings
            // it forward.
            Intent iContinueApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pi =
                    PendingIntent.getActivity(instance, 0, iContinueApp, 0);

            // The channel id must match the one created below; on Android O and later a
            // notification posted to a missing channel is not shown.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(instance.getApplicationContext(), "channel_1")
                            .setLargeIcon(icon)
                            .setColor(context.getResources().getColor(R.color.color_primary))
                            .setSmallIcon(R.drawable.ic_small_mono)
                            .setContentTitle(message)
                            .setContentText(getString(R.string.open_in_app))
                            .setTicker(message).setVibrate(new long[]{1000, 1000})
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pi);
            NotificationManager manager = (NotificationManager) instance.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("channel_1",
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            // Posting with an id that is already showing replaces that notification.
            manager.notify(NotificationID.getID(), builder.build());
        }
    };


    /**
     * Null until onCreate has run.
     */
    public static synchronized CoreApp getInstance() {
        return instance;
    }
}
