// Stand-in for the QuickBlox SDK: creates a signaling channel per calling peer and tells its listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBVideoChatWebRTCSignalingManager {
    private final List<QBVideoChatSignalingManagerListener> listeners = new ArrayList<>();
    private final Map<Integer, QBWebRTCSignaling> signalings = new HashMap<>();

    QBVideoChatWebRTCSignalingManager() {
    }

    public synchronized void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.remove(listener);
    }

    /** The channel with a peer whose call signal arrived; new ones reach the listeners (on the caller's thread). */
    public QBWebRTCSignaling signalingFor(Integer peerId) {
        QBWebRTCSignaling signaling;
        List<QBVideoChatSignalingManagerListener> targets;
        synchronized (this) {
            signaling = signalings.get(peerId);
            if (signaling != null) {
                return signaling;
            }
            signaling = new QBWebRTCSignaling(peerId);
            signalings.put(peerId, signaling);
            targets = new ArrayList<>(listeners);
        }
        for (QBVideoChatSignalingManagerListener listener : targets) {
            listener.signalingCreated(signaling, false);
        }
        return signaling;
    }
}
