package com.ralnedor.eyecuraandroid.adapters;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

/**
 * One camera row of the multi-monitor screen: its name, its user id and, once received, its
 * remote video.
 */
public class CameraListItem {
    private String title;
    private Integer ID;
    private QBRTCVideoTrack videoTrack;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public QBRTCVideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(QBRTCVideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
