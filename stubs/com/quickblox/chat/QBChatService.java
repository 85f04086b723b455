// Stand-in for the QuickBlox SDK: this device's chat connection (login checked by the in-process backend).
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

/**
 * Shares one chat service through the in-process backend, which checks logins and tracks this
 * device's chat user.
 */
public class QBChatService {
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private final QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager();

    public static QBChatService getInstance() {
        return QBBackend.single(QBChatService.class, new QBBackend.Factory<QBChatService>() {
            @Override
            public QBChatService create() {
                return new QBChatService();
            }
        });
    }

    /** Presence is not modelled: a logged-in user stays online until logout. */
    public static void setDefaultAutoSendPresenceInterval(long seconds) {
    }

    /** The user needs its id and its password. */
    public void login(QBUser user) throws QBResponseException {
        QBBackend.chatLogin(user.getId(), user.getPassword());
    }

    /**
     * This stub logs in on the calling thread and blocks it, unlike the SDK, whose callback form
     * logs in in the background.
     */
    public void login(final QBUser user, final QBEntityCallback<Void> callback) {
        QBResponseException failure = null;
        try {
            login(user);
        } catch (QBResponseException e) {
            failure = e;
        }
        post(callback, failure);
    }

    public boolean isLoggedIn() {
        return QBBackend.thisDeviceChatUserId() != null;
    }

    public void logout(QBEntityCallback<Void> callback) {
        QBBackend.chatLogout();
        post(callback, null);
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    private static void post(final QBEntityCallback<Void> callback, final QBResponseException failure) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }
}
