// Stand-in for the QuickBlox SDK: the video-call signaling channel with one peer user.
package com.quickblox.chat;

public class QBWebRTCSignaling implements QBSignaling {
    private final Integer participant;

    QBWebRTCSignaling(Integer participant) {
        this.participant = participant;
    }

    /** The peer user, read by QBRTCClient.addSignaling. */
    public Integer getParticipant() {
        return participant;
    }
}
