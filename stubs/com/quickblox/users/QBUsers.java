// Stand-in for the QuickBlox SDK: user requests against the in-process backend (com.quickblox.QBBackend).
package com.quickblox.users;

import com.quickblox.QBBackend;
import com.quickblox.core.Performer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {

    /** 401 on a wrong login or password; the id of the user signed in is set on the QBUser given. */
    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<>(new Performer.Request<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                QBUser signedIn = QBBackend.signIn(user.getLogin(), user.getPassword());
                user.setId(signedIn.getId());
                return signedIn;
            }
        });
    }

    /** 422 when the login is taken; does not sign in. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<>(new Performer.Request<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                return QBBackend.signUp(user);
            }
        });
    }

    /** Changes only the fields set (login, full name, custom data, tags) and returns the whole user. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(new Performer.Request<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                return QBBackend.updateUser(user);
            }
        });
    }

    public static Performer<ArrayList<QBUser>> getUsersByFullName(final String fullName) {
        return new Performer<>(new Performer.Request<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> run() throws QBResponseException {
                return QBBackend.usersByFullName(fullName);
            }
        });
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(final Collection<Integer> ids) {
        return new Performer<>(new Performer.Request<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> run() throws QBResponseException {
                return QBBackend.usersByIds(ids);
            }
        });
    }
}
