// Stand-in for the QuickBlox SDK: session creation against the in-process backend.
package com.quickblox.auth;

import com.quickblox.QBBackend;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.Performer;
import com.quickblox.core.exception.QBResponseException;

public class QBAuth {

    /** A new application session; every QBSessionManager listener gets onSessionCreated. */
    public static Performer<QBSession> createSession() {
        return new Performer<>(new Performer.Request<QBSession>() {
            @Override
            public QBSession run() throws QBResponseException {
                QBSession session = QBBackend.createSession();
                QBSessionManager.getInstance().sessionCreated(session);
                return session;
            }
        });
    }
}
