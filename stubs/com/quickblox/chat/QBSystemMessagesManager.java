// Stand-in for the QuickBlox SDK: system messages between chat users, routed by the in-process backend.
package com.quickblox.chat;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.List;

public class QBSystemMessagesManager {
    private final List<QBSystemMessageListener> listeners = new ArrayList<>();

    QBSystemMessagesManager() {
    }

    public synchronized void addSystemMessageListener(QBSystemMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeSystemMessageListener(QBSystemMessageListener listener) {
        listeners.remove(listener);
    }

    /** Sends from this device's chat user to the message's recipient. */
    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        Integer sender = QBBackend.thisDeviceChatUserId();
        if (sender == null) {
            throw new SmackException.NotConnectedException("Chat is not logged in");
        }
        if (message.getRecipientId() == null) {
            throw new IllegalStateException("The system message has no recipient");
        }
        QBChatMessage sent = new QBChatMessage();
        sent.getProperties().putAll(message.getProperties());
        sent.setRecipientId(message.getRecipientId());
        sent.setSenderId(sender);
        QBBackend.routeSystemMessage(sent);
    }

    /** Called by the backend with a message for this device's chat user; listeners get it on the main looper. */
    public void deliver(final QBChatMessage message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<QBSystemMessageListener> targets;
                synchronized (QBSystemMessagesManager.this) {
                    targets = new ArrayList<>(listeners);
                }
                for (QBSystemMessageListener listener : targets) {
                    listener.processMessage(message);
                }
            }
        });
    }
}
