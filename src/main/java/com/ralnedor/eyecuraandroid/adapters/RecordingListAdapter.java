/*
 * Shows recorded videos in a RecyclerView with name, date and a PNG thumbnail read from a per-user
 * cache folder, in one of two modes. In normal mode, tapping a row opens the file with an
 * ACTION_VIEW intent. In select mode a check box appears, and tapping the row or the box adds or
 * removes the file path in selectedVideoPaths. That list is static, so it is shared by every
 * instance, and it is replaced with an empty one whenever a row binds in normal mode, which clears
 * the selection when enableSelectMode(false) redraws the rows. It is first created by such a bind,
 * so rows must be bound in normal mode before select mode is enabled.
 */
package com.ralnedor.eyecuraandroid.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.CustomViewHolder> {
    private List<RecordingListItem> feedItemList;
    private static List<String> selectedVideoPaths;

    private Context context;

    /**
     * Public, but writing it directly does not redraw rows; enableSelectMode changes it and
     * rebinds them.
     */
    public Boolean selectMode = false;

    public RecordingListAdapter(Context context, List<RecordingListItem> recordingItemList) {
        this.context = context;
        this.feedItemList = recordingItemList;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which shows or hides the check boxes and
     * swaps the click handlers.
     */
    public void enableSelectMode(Boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void removeItem(int position){
        feedItemList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the row's layout params while leaving
        // attachment to the RecyclerView.
        View recordingView = LayoutInflater.from(this.context).inflate(R.layout.recycler_video, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(recordingView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int position) {
        final RecordingListItem feedItem = feedItemList.get(position);

        Bitmap thumbnailBitmap = getBitmap(feedItem);
        customViewHolder.videoName.setText(feedItem.getFilename());
        customViewHolder.lastUpdated.setText(feedItem.getDate());
        customViewHolder.thumbnail.setImageBitmap(thumbnailBitmap);

        if (selectMode) {
            customViewHolder.checkBox.setVisibility(View.VISIBLE);
            // Holders are recycled, so the check box shows whether this row's path is selected.
            customViewHolder.checkBox.setChecked(selectedVideoPaths.contains(feedItem.getFilePath()));
            // A check box toggles itself before running this listener, so isChecked already gives
            // the new state.
            customViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (customViewHolder.checkBox.isChecked()) {
                        selectedVideoPaths.add(feedItem.getFilePath());
                    } else {
                        selectedVideoPaths.remove(feedItem.getFilePath());
                    }
                }
            });
            customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routes a row tap through the check box, so the box flips and its listener
                    // updates the list as if the box were tapped directly.
                    customViewHolder.checkBox.performClick();
                }
            });
        } else {
            selectedVideoPaths = new ArrayList<>();
            customViewHolder.checkBox.setChecked(false);
            // Clears the select-mode listener that a recycled holder may still carry.
            customViewHolder.checkBox.setOnClickListener(null);
            customViewHolder.checkBox.setVisibility(View.GONE);
            customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openVideo(feedItem.getFilePath());
                }
            });
        }
    }

    /**
     * Reads <external storage>/RalneDor/<user full name>/.cache/<filename>.png; for example,
     * "clip1" maps to .../.cache/clip1.png. decodeFile returns null for a missing or unreadable
     * file, which leaves the thumbnail empty.
     */
    private Bitmap getBitmap(RecordingListItem feedItem) {
        Bitmap thumbnailBitmap;
        String recording_path = "/RalneDor/" +
                SharedPrefsHelper.getInstance().getQbUser().getFullName() + "/.cache/";
        String thumbnailPath = Environment.
                getExternalStorageDirectory().toString() + recording_path + feedItem.getFilename() + ".png";
        File thumbnailFile = new File(thumbnailPath);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), bmOptions);

        return thumbnailBitmap;
    }

    /**
     * Returns the live static list, not a copy; a later normal-mode bind replaces it, leaving any
     * held reference on the old list.
     */
    public List<String> getSelectedVideoPaths() {
        return selectedVideoPaths;
    }

    public List<String> getAllVideoPaths() {
        List<String> videoPaths = new ArrayList<>();
        // A null feed list yields null rather than an empty list.
        if (feedItemList == null) return null;

        for (Integer i=0;i<feedItemList.size();i++) {
            videoPaths.add(feedItemList.get(i).getFilePath());
        }
        return videoPaths;
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void openVideo(String path) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(path));
        // The explicit video/mp4 type lets a video player claim the intent; startActivity throws
        // ActivityNotFoundException if no app handles it.
        intent.setDataAndType(Uri.parse(path), "video/mp4");
        context.startActivity(intent);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView videoName;
        protected TextView lastUpdated;
        protected LinearLayout container;
        protected CheckBox checkBox;

        public CustomViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.video_icon);
            this.videoName = view.findViewById(R.id.video_name);
            this.container = view.findViewById(R.id.video_item);
            this.checkBox = view.findViewById(R.id.recording_check_box);
            this.lastUpdated = view.findViewById(R.id.last_updated);
        }
    }
}
