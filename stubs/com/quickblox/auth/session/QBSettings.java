// Stand-in for the QuickBlox SDK: the SDK settings (context, push strategy; the in-process backend needs no credentials or endpoints).
package com.quickblox.auth.session;

import android.content.Context;

import com.quickblox.QBBackend;
import com.quickblox.core.ServiceZone;
import com.quickblox.core.SubscribePushStrategy;

public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();

    private Context context;
    private SubscribePushStrategy subscribePushStrategy;

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    /** The context is the one pushes reaching this device are broadcast with. */
    public synchronized QBSettings init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
        this.context = context.getApplicationContext();
        return this;
    }

    public synchronized Context getContext() {
        return context;
    }

    public QBSettings setAccountKey(String accountKey) {
        return this;
    }

    public QBSettings setEndpoints(String apiEndpoint, String chatEndpoint, ServiceZone zone) {
        return this;
    }

    public QBSettings setZone(ServiceZone zone) {
        return this;
    }

    /** ALWAYS subscribes this device to pushes for the signed-in user, now and at each sign-in. */
    public QBSettings setSubscribePushStrategy(SubscribePushStrategy strategy) {
        synchronized (this) {
            subscribePushStrategy = strategy;
        }
        QBBackend.pushStrategyChanged();
        return this;
    }

    public synchronized SubscribePushStrategy getSubscribePushStrategy() {
        return subscribePushStrategy;
    }
}
