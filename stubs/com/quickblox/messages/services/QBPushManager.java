// Stand-in for the QuickBlox SDK: this device's push subscription and its listeners.
package com.quickblox.messages.services;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;

import java.util.ArrayList;
import java.util.List;

public class QBPushManager {

    public interface QBSubscribeListener {
        void onSubscriptionCreated();

        /**
         * Never called here, because this stub reports only created subscriptions; the SDK calls
         * it when subscribing fails.
         */
        void onSubscriptionError(Exception e, int resultCode);

        void onSubscriptionDeleted(boolean success);
    }

    private final List<QBSubscribeListener> listeners = new ArrayList<>();

    public static QBPushManager getInstance() {
        return QBBackend.single(QBPushManager.class, new QBBackend.Factory<QBPushManager>() {
            @Override
            public QBPushManager create() {
                return new QBPushManager();
            }
        });
    }

    public synchronized void addListener(QBSubscribeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Called by the backend once this device is subscribed; listeners hear it on the main looper. */
    public void subscriptionCreated() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<QBSubscribeListener> targets;
                synchronized (QBPushManager.this) {
                    targets = new ArrayList<>(listeners);
                }
                for (QBSubscribeListener listener : targets) {
                    listener.onSubscriptionCreated();
                }
            }
        });
    }
}
