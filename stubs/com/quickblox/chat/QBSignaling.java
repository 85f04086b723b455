// Stand-in for the QuickBlox SDK: a signaling channel with one peer.
package com.quickblox.chat;

public interface QBSignaling {
}
