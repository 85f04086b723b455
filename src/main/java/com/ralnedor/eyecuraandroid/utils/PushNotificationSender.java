/*
 * Sends a push message to a list of QuickBlox user ids by creating a push event through the
 * QuickBlox messages API. The push environment follows the app's build type, and the request runs
 * asynchronously with its outcome only logged, so callers get no result and cannot tell whether
 * delivery worked.
 */
package com.ralnedor.eyecuraandroid.utils;

import android.os.Bundle;
import android.util.Log;

import com.ralnedor.eyecuraandroid.BuildConfig;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;

import java.util.ArrayList;

public class PushNotificationSender {
    private static final String TAG = PushNotificationSender.class.getSimpleName();

    public static void sendMotionDetectedMessage(final ArrayList<Integer> usersIds, final String message) {
        // Send Push: create QuickBlox Push Notification Event
        QBEvent qbEvent = new QBEvent();
        qbEvent.setNotificationType(QBNotificationType.PUSH);

        // Only the exact build type "debug" selects DEVELOPMENT; any other type, such as
        // "release", falls through to PRODUCTION.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            qbEvent.setEnvironment(QBEnvironment.DEVELOPMENT);
        } else {
            qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
        }

        qbEvent.setMessage(message);
        // The ids are copied into a StringifyArrayList, the list type the event takes for its
        // recipients.
        qbEvent.setUserIds(new StringifyArrayList<Integer>(usersIds));

        // send Push notification to the given users
        QBPushNotifications.createEvent(qbEvent).performAsync(new QBEntityCallback<QBEvent>() {
            @Override
            public void onSuccess(QBEvent qbEvent, Bundle args) {
                Log.d(TAG, "Push Notification sent successfully");
            }

            @Override
            public void onError(QBResponseException errors) {
                // A failure is only logged here; there is no retry and nothing reaches the caller.
                Log.e(TAG, "Push Notification failed to send: " + errors.toString());
            }
        });
    }
}
