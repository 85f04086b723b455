// Stand-in for the QuickBlox SDK: the current session and its listeners.
package com.quickblox.auth.session;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.QBBackend;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared manager from the in-process backend, with a listener list that skips
 * duplicates; this stub only ever sends onSessionCreated, unlike the SDK, which also reports
 * session updates, deletion and expiry.
 */
public class QBSessionManager {

    public interface QBSessionListener {
        void onSessionCreated(QBSession session);

        void onSessionUpdated(QBSessionParameters sessionParameters);

        void onSessionDeleted();

        void onSessionRestored(QBSession session);

        void onSessionExpired();

        void onProviderSessionExpired(String provider);
    }

    private final List<QBSessionListener> listeners = new ArrayList<>();

    public static QBSessionManager getInstance() {
        return QBBackend.single(QBSessionManager.class, new QBBackend.Factory<QBSessionManager>() {
            @Override
            public QBSessionManager create() {
                return new QBSessionManager();
            }
        });
    }

    public synchronized void addListener(QBSessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(QBSessionListener listener) {
        listeners.remove(listener);
    }

    /** Called by QBAuth: tells every listener, on the main looper. */
    public void sessionCreated(final QBSession session) {
        final List<QBSessionListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (QBSessionListener listener : targets) {
                    listener.onSessionCreated(session);
                }
            }
        });
    }
}
