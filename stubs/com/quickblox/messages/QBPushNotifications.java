// Stand-in for the QuickBlox SDK: push events, handed by the in-process backend to each target user's subscribed device.
package com.quickblox.messages;

import com.quickblox.QBBackend;
import com.quickblox.core.Performer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBEvent;

public class QBPushNotifications {

    public static Performer<QBEvent> createEvent(final QBEvent event) {
        return new Performer<>(new Performer.Request<QBEvent>() {
            @Override
            public QBEvent run() throws QBResponseException {
                QBBackend.sendPush(QBBackend.thisDeviceUserId(), event.getMessage(), event.getUserIds());
                return event;
            }
        });
    }
}
