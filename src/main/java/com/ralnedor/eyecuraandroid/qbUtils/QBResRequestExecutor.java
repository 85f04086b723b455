/*
 * Thin wrappers over the QuickBlox users API. Each method builds one request and runs it with
 * performAsync, so the call returns at once and the outcome arrives later through the caller's
 * QBEntityCallback. No state is kept between calls.
 */
package com.ralnedor.eyecuraandroid.qbUtils;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The QuickBlox user requests the screens make; results go to the callers' callbacks.
 */
public class QBResRequestExecutor {

    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        // Nothing is returned here, and errors arrive only through callback.onError.
        QBUsers.signUp(newUser).performAsync(callback);
    }

    public void signInUser(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(user).performAsync(callback);
    }

    public void loadUsersByFullName(String fullName, QBEntityCallback<ArrayList<QBUser>> callback) {
        QBUsers.getUsersByFullName(fullName).performAsync(callback);
    }

    public void loadUsersByIds(Collection<Integer> usersIds, QBEntityCallback<ArrayList<QBUser>> callback) {
        QBUsers.getUsersByIDs(usersIds).performAsync(callback);
    }
}
