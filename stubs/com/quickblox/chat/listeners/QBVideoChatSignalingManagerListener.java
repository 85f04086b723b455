// Stand-in for the QuickBlox SDK: told when a video-call signaling channel with a peer is created.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {
    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
