// Stand-in for the QuickBlox SDK: a chat (system) message with string properties.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> properties = new HashMap<>();
    private Integer senderId;
    private Integer recipientId;

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    @Override
    public String toString() {
        return "QBChatMessage{from=" + senderId + ", to=" + recipientId + ", properties=" + properties + "}";
    }
}
