// Stand-in for the QuickBlox video-chat SDK: this device's calls (new ones, incoming ones) and the listeners of all of them.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;

import org.webrtc.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An incoming call is taken after prepareToProcessCalls(), or from a peer whose signaling (handed to
 * the chat's QBVideoChatSignalingManagerListener when the peer first signals) was added with addSignaling.
 */
public class QBRTCClient implements QBBackend.Endpoint {
    final List<QBRTCSessionEventsCallback> listeners = new ArrayList<>();
    private final Map<String, QBRTCSession> sessions = new HashMap<>();
    private final Set<Integer> signalingPeers = new HashSet<>();
    private boolean prepared;
    private CameraVideoCapturer.CameraEventsHandler cameraErrorHandler;

    private QBRTCClient() {
    }

    /**
     * The context is ignored in this stub, which hands out one shared client through QBBackend,
     * while the SDK's own client uses the context to set up its WebRTC media.
     */
    public static QBRTCClient getInstance(Context context) {
        return QBBackend.single(QBRTCClient.class, new QBBackend.Factory<QBRTCClient>() {
            @Override
            public QBRTCClient create() {
                QBRTCClient client = new QBRTCClient();
                QBBackend.setLocalEndpoint(client);
                return client;
            }
        });
    }

    public synchronized void prepareToProcessCalls() {
        prepared = true;
    }

    public synchronized void addSignaling(QBWebRTCSignaling signaling) {
        signalingPeers.add(signaling.getParticipant());
    }

    public synchronized void addSessionCallbacksListener(QBRTCSessionEventsCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeSessionsCallbacksListener(QBRTCSessionEventsCallback listener) {
        listeners.remove(listener);
    }

    /** Kept for the camera of a call; with no camera hardware behind it, it is never called. */
    public synchronized void setCameraErrorHandler(CameraVideoCapturer.CameraEventsHandler handler) {
        cameraErrorHandler = handler;
    }

    /** A new outgoing call from this device's chat user; startCall offers it. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        Integer own = QBBackend.thisDeviceChatUserId();
        if (own == null) {
            throw new IllegalStateException("Chat is not logged in");
        }
        QBRTCSession session = new QBRTCSession(this, QBBackend.newSessionId(), own, own, opponents, type, null);
        synchronized (this) {
            sessions.put(session.getSessionID(), session);
        }
        return session;
    }

    @Override
    public void onSignal(final QBBackend.Signal signal) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signal.kind == QBBackend.Signal.Kind.OFFER) {
                    receiveOffer(signal);
                    return;
                }
                QBRTCSession session;
                synchronized (QBRTCClient.this) {
                    session = sessions.get(signal.sessionId);
                }
                if (session != null) {
                    session.onPeerSignal(signal);
                }
            }
        });
    }

    private void receiveOffer(QBBackend.Signal offer) {
        Integer own = QBBackend.thisDeviceChatUserId();
        if (own == null) {
            return;
        }
        QBChatService.getInstance().getVideoChatWebRTCSignalingManager().signalingFor(offer.from);
        QBRTCSession session;
        synchronized (this) {
            if (!prepared && !signalingPeers.contains(offer.from)) {
                return;
            }
            session = new QBRTCSession(this, offer.sessionId, offer.callerId, own, offer.opponents,
                    offer.conferenceType, offer.userInfo);
            sessions.put(offer.sessionId, session);
        }
        List<QBRTCSessionEventsCallback> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (QBRTCSessionEventsCallback listener : targets) {
            if (listener instanceof QBRTCClientSessionCallbacks) {
                ((QBRTCClientSessionCallbacks) listener).onReceiveNewSession(session);
            }
        }
    }

    synchronized void sessionClosed(QBRTCSession session) {
        sessions.remove(session.getSessionID());
    }
}
