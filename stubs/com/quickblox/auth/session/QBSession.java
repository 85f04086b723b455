// Stand-in for the QuickBlox SDK: an API session (its token).
package com.quickblox.auth.session;

public class QBSession {
    private final String token;

    public QBSession(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "QBSession{" + token + "}";
    }
}
