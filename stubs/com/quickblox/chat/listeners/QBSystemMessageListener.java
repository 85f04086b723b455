// Stand-in for the QuickBlox SDK: receives the system messages sent to this device's chat user.
package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBSystemMessageListener {
    void processMessage(QBChatMessage message);

    void processError(QBChatException exception, QBChatMessage message);
}
