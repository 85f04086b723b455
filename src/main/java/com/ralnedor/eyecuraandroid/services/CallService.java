/*
 * Background service that logs a user into QuickBlox chat and then readies the call client to
 * receive calls. start packs the user's id, login and password into the start intent.
 * onStartCommand rebuilds a QBUser from those extras and passes it to loginToChat, which skips the
 * login when chat is already connected. logout is the counterpart: it leaves chat if connected,
 * deletes the stored user from preferences and stops the service.
 */
package com.ralnedor.eyecuraandroid.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

/**
 * Keeps this device logged into chat and ready to take calls while the user is signed in.
 */
public class CallService extends Service {
    private static final String TAG = CallService.class.getSimpleName();
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_USER_LOGIN = "user_login";
    private static final String EXTRA_USER_PASSWORD = "user_password";

    /**
     * The user's id, login and password are copied as they are now; callers may clear the
     * password afterwards.
     */
    public static void start(Context context, QBUser qbUser) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_USER_ID, qbUser.getId());
        intent.putExtra(EXTRA_USER_LOGIN, qbUser.getLogin());
        intent.putExtra(EXTRA_USER_PASSWORD, qbUser.getPassword());
        context.startService(intent);
    }

    /**
     * Logs out of chat, stops the service and forgets the stored user.
     */
    public static void logout(Context context) {
        QBChatService chatService = QBChatService.getInstance();
        if (chatService.isLoggedIn()) {
            // The chat logout is asynchronous, and the stored user is removed and the service
            // stopped without waiting for it. Its result is only logged.
            chatService.logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void result, Bundle bundle) {
                    Log.d(TAG, "Logged out of chat");
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.e(TAG, "Chat logout failed: " + e);
                }
            });
        }
        SharedPrefsHelper.getInstance().removeQbUser();
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with a null intent, or with an intent that has no user id, does nothing.
        if (intent != null && intent.hasExtra(EXTRA_USER_ID)) {
            QBUser qbUser = new QBUser();
            // getId returns an Integer, which the putExtra call in start stores as a Serializable
            // rather than an int. That is why it is read back with getSerializableExtra and a
            // cast.
            qbUser.setId((Integer) intent.getSerializableExtra(EXTRA_USER_ID));
            qbUser.setLogin(intent.getStringExtra(EXTRA_USER_LOGIN));
            qbUser.setPassword(intent.getStringExtra(EXTRA_USER_PASSWORD));
            loginToChat(qbUser);
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // start is called again.
        return START_NOT_STICKY;
    }

    private void loginToChat(QBUser qbUser) {
        final QBChatService chatService = QBChatService.getInstance();
        // When chat is already connected, only the call client is readied and no second login is
        // made.
        if (chatService.isLoggedIn()) {
            prepareToProcessCalls();
            return;
        }
        chatService.login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle bundle) {
                Log.d(TAG, "Logged into chat");
                prepareToProcessCalls();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Chat login failed: " + e);
                // A failed login stops the service and is not retried.
                stopSelf();
            }
        });
    }

    private void prepareToProcessCalls() {
        QBRTCClient.getInstance(getApplicationContext()).prepareToProcessCalls();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
