/*
 * Feeds a RecyclerView of cameras, each row showing a title and a live WebRTC video track drawn
 * into a QBRTCSurfaceView. The adapter works on the caller's list, and removeItem deletes by index
 * and then redraws every row. On each bind the row's old renderer is detached from the track it
 * showed, and a fresh renderer is attached to the new item's track, so a recycled surface stops
 * drawing the stream it showed before.
 */
package com.ralnedor.eyecuraandroid.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.CustomViewHolder> {
    /**
     * Held by reference, so removeItem also removes the entry from the list the caller passed in.
     */
    private List<CameraListItem> feedItemList;

    private Context mContext;

    public CameraListAdapter(Context context, List<CameraListItem> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    /**
     * The position must lie in 0..size-1, else List.remove throws; notifyDataSetChanged then
     * rebinds all rows rather than animating one removal.
     */
    public void removeItem(int position){
        feedItemList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cameraView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_camera, null);
        CustomViewHolder viewHolder = new CustomViewHolder(cameraView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        Log.d("MultiMonitorActivity", feedItemList.get(position).getTitle());

        CameraListItem cameraItem = feedItemList.get(position);

        // Set text
        customViewHolder.textView.setText(cameraItem.getTitle());

        // Crops the video to fill the thumbnail while keeping its aspect ratio.
        customViewHolder.thumbnail.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // A recycled row first takes its renderer off the track it showed before.
        if (customViewHolder.videoTrack != null) {
            customViewHolder.videoTrack.removeRenderer(customViewHolder.renderer);
        }
        // Stored even when null, so the next bind of this holder skips the removal step.
        customViewHolder.videoTrack = cameraItem.getVideoTrack();
        // A camera without a video track shows only its title.
        if (cameraItem.getVideoTrack() != null) {
            // Each bind makes a new renderer over the same surface, and this is the one the next
            // bind detaches.
            customViewHolder.renderer = new VideoRenderer(customViewHolder.thumbnail);
            cameraItem.getVideoTrack().addRenderer(customViewHolder.renderer);
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected QBRTCSurfaceView thumbnail;
        protected TextView textView;
        protected QBRTCVideoTrack videoTrack;
        protected VideoRenderer renderer;

        public CustomViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.camera_thumbnail);
            this.textView = view.findViewById(R.id.camera_name);
        }
    }
}
