// Stand-in for the QuickBlox video-chat SDK: a call of this device; its signals go through the in-process backend.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Every event reaches the listeners on the main looper, after the call that caused it returns.
 * The caller is connected with each opponent that accepts; an opponent with the caller. The session
 * closes when this side hangs up or when every peer has hung up.
 */
public class QBRTCSession extends BaseSession {
    private enum Peer { WAITING, CONNECTED, LEFT }

    private final QBRTCClient client;
    private final String sessionId;
    private final Integer callerId;
    private final Integer ownId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private Map<String, String> userInfo;
    private final Map<Integer, Peer> peers = new LinkedHashMap<>();
    private final List<QBRTCSessionStateCallback<QBRTCSession>> stateListeners = new ArrayList<>();
    private final List<QBRTCClientVideoTracksCallbacks<QBRTCSession>> videoListeners = new ArrayList<>();
    private final List<QBRTCClientAudioTracksCallback<QBRTCSession>> audioListeners = new ArrayList<>();

    QBRTCSession(QBRTCClient client, String sessionId, Integer callerId, Integer ownId, List<Integer> opponents,
                 QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        this.client = client;
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.ownId = ownId;
        this.opponents = Collections.unmodifiableList(new ArrayList<>(opponents));
        this.conferenceType = conferenceType;
        this.userInfo = userInfo == null ? new HashMap<String, String>() : userInfo;
        for (Integer peer : ownId.equals(callerId) ? opponents : Collections.singletonList(callerId)) {
            peers.put(peer, Peer.WAITING);
        }
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    /** Offers the call to the opponents. */
    public void startCall(Map<String, String> userInfo) {
        synchronized (this) {
            if (state != QBRTCSessionState.QB_RTC_SESSION_NEW || !ownId.equals(callerId)) {
                return;
            }
            if (userInfo != null) {
                this.userInfo = userInfo;
            }
            startMedia();
        }
        QBBackend.sendSignal(signal(QBBackend.Signal.Kind.OFFER, this.userInfo));
    }

    /** Accepts an incoming call: this side connects with the caller. */
    public void acceptCall(Map<String, String> userInfo) {
        synchronized (this) {
            if (state != QBRTCSessionState.QB_RTC_SESSION_NEW || ownId.equals(callerId)) {
                return;
            }
            startMedia();
        }
        QBBackend.sendSignal(signal(QBBackend.Signal.Kind.ACCEPT, userInfo));
        connected(callerId);
    }

    /** Leaves the call: every peer hears the hang-up and the session closes. */
    public void hangUp(Map<String, String> userInfo) {
        List<Integer> connectedPeers = new ArrayList<>();
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            for (Map.Entry<Integer, Peer> peer : peers.entrySet()) {
                if (peer.getValue() == Peer.CONNECTED) {
                    connectedPeers.add(peer.getKey());
                }
                peer.setValue(Peer.LEFT);
            }
        }
        QBBackend.sendSignal(signal(QBBackend.Signal.Kind.HANGUP, userInfo));
        for (Integer peer : connectedPeers) {
            each(stateListeners, l -> l.onConnectionClosedForUser(this, peer));
        }
        close();
    }

    public void addSessionCallbacksListener(QBRTCSessionStateCallback<QBRTCSession> listener) {
        add(stateListeners, listener);
    }

    public void removeSessionCallbacksListener(QBRTCSessionStateCallback<QBRTCSession> listener) {
        remove(stateListeners, listener);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks<QBRTCSession> listener) {
        add(videoListeners, listener);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks<QBRTCSession> listener) {
        remove(videoListeners, listener);
    }

    public void addAudioTrackCallbacksListener(QBRTCClientAudioTracksCallback<QBRTCSession> listener) {
        add(audioListeners, listener);
    }

    public void removeAudioTrackCallbacksListener(QBRTCClientAudioTracksCallback<QBRTCSession> listener) {
        remove(audioListeners, listener);
    }

    // ---------------------------------------------------------------------------------------------

    /** A signal from a peer of this call (on the main looper). */
    void onPeerSignal(QBBackend.Signal signal) {
        Integer peer = signal.from;
        Peer before;
        synchronized (this) {
            before = peers.get(peer);
            if (before == null || before == Peer.LEFT || state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
        }
        // Only ACCEPT and HANGUP raise callbacks in this stub. The QuickBlox SDK also tells
        // clients about a rejection through onCallRejectByUser, and about an opponent who does not
        // answer in time through onUserNotAnswer.
        switch (signal.kind) {
            case ACCEPT:
                eachClient(l -> l.onCallAcceptByUser(this, peer, signal.userInfo));
                connected(peer);
                break;
            case HANGUP:
                eachClient(l -> l.onReceiveHangUpFromUser(this, peer, signal.userInfo));
                if (before == Peer.CONNECTED) {
                    each(stateListeners, l -> l.onConnectionClosedForUser(this, peer));
                }
                peerLeft(peer);
                break;
            default:
                break;
        }
    }

    private void startMedia() {
        state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        QBMediaStreamManager media = new QBMediaStreamManager(
                conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        mediaStreamManager = media;
        if (media.localVideoTrack != null) {
            each(videoListeners, l -> l.onLocalVideoTrackReceive(this, media.localVideoTrack));
        }
        each(audioListeners, l -> l.onLocalAudioTrackReceive(this, media.localAudioTrack));
    }

    private void connected(Integer peer) {
        boolean first;
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            peers.put(peer, Peer.CONNECTED);
            first = state != QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
            state = QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
        }
        if (first) {
            each(stateListeners, l -> l.onStateChanged(this, QBRTCSessionState.QB_RTC_SESSION_CONNECTED));
        }
        each(stateListeners, l -> l.onConnectedToUser(this, peer));
        if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            // Here a remote track is handed out as soon as the peer counts as connected, and no
            // frames ever flow through it. In the QuickBlox SDK, a remote track arrives only once
            // the WebRTC peer connection with that user is set up and carries its media.
            QBRTCVideoTrack remoteVideo = new QBRTCVideoTrack();
            each(videoListeners, l -> l.onRemoteVideoTrackReceive(this, remoteVideo, peer));
        }
        QBRTCAudioTrack remoteAudio = new QBRTCAudioTrack();
        each(audioListeners, l -> l.onRemoteAudioTrackReceive(this, remoteAudio, peer));
    }

    private void peerLeft(Integer peer) {
        synchronized (this) {
            peers.put(peer, Peer.LEFT);
            for (Peer other : peers.values()) {
                if (other != Peer.LEFT) {
                    return;
                }
            }
        }
        close();
    }

    private void close() {
        synchronized (this) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        }
        client.sessionClosed(this);
        eachClient(l -> {
            if (l instanceof QBRTCClientSessionCallbacks) {
                ((QBRTCClientSessionCallbacks) l).onSessionStartClose(this);
            }
        });
        each(stateListeners, l -> l.onStateChanged(this, QBRTCSessionState.QB_RTC_SESSION_CLOSED));
        eachClient(l -> l.onSessionClosed(this));
    }

    private QBBackend.Signal signal(QBBackend.Signal.Kind kind, Map<String, String> info) {
        return new QBBackend.Signal(kind, sessionId, ownId, callerId, opponents, info, conferenceType);
    }

    private synchronized <L> void add(List<L> listeners, L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private synchronized <L> void remove(List<L> listeners, L listener) {
        listeners.remove(listener);
    }

    private <L> void each(List<L> listeners, Consumer<L> event) {
        each(this, listeners, event);
    }

    private void eachClient(Consumer<QBRTCSessionEventsCallback> event) {
        each(client, client.listeners, event);
    }

    /** Posts the event to the main looper; it goes to the listeners registered when it runs. */
    private static <L> void each(Object lock, List<L> listeners, Consumer<L> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<L> targets;
            synchronized (lock) {
                targets = new ArrayList<>(listeners);
            }
            for (L listener : targets) {
                event.accept(listener);
            }
        });
    }
}
