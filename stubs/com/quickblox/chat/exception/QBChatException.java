// Stand-in for the QuickBlox SDK: an error reported by the chat service.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
