/*
 * Lists users as selectable camera entries for an AdapterView, using the inflater, context,
 * getItem, selectedItems and toggleSelection that BaseSelectableListAdapter supplies. Each row
 * shows the user's first tag as the camera name, its custom data as the device name and a
 * placeholder room image. A row is highlighted while its user is in selectedItems. Tapping a row
 * toggles that user's selection and then reports the new selection size to the listener, so one
 * must be registered before any row is tapped.
 */
package com.ralnedor.eyecuraandroid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.ui.adapter.BaseSelectableListAdapter;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class OpponentsAdapter extends BaseSelectableListAdapter<QBUser> {

    private SelectedItemsCountsChangedListener selectedItemsCountChangedListener;

    public OpponentsAdapter(Context context, List<QBUser> users) {
        super(context, users);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no view to recycle, a row is inflated and its child views are cached in the tag, so
        // later calls reuse them without findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recycler_opponent, null);
            holder = new ViewHolder();
            holder.opponentIcon = convertView.findViewById(R.id.image_opponent_icon);
            holder.opponentIconBG = convertView.findViewById(R.id.image_opponent_icon_bg);
            holder.opponentName = convertView.findViewById(R.id.opponentsName);
            holder.nameHolder = convertView.findViewById(R.id.nameHolder);
            holder.arrow = convertView.findViewById(R.id.cameraArrowIcon);
            holder.opponentDeviceName = convertView.findViewById(R.id.device_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QBUser item = getItem(position);
        if (item != null) {
            Integer cameraIcon = R.drawable.placeholder_room;
            // Requires the user to have at least one tag, since get(0) throws on an empty list.
            String cameraName = item.getTags().get(0);
            String cameraDeviceName = item.getCustomData();
            holder.opponentName.setText(cameraName);
            holder.opponentIcon.setImageResource(cameraIcon);
            holder.opponentIconBG.setImageResource(cameraIcon);
            holder.opponentDeviceName.setText(cameraDeviceName);

            // Both branches set all three colours, so a recycled row never keeps the previous
            // row's highlight.
            if (selectedItems.contains(item)) {
                holder.nameHolder.setBackgroundColor(context.getResources().getColor(R.color.color_primary));
                holder.opponentName.setTextColor(context.getResources().getColor(R.color.white));
                holder.arrow.setColorFilter(context.getResources().getColor(R.color.white));
            } else {
                holder.nameHolder.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.opponentName.setTextColor(context.getResources().getColor(R.color.text_color_primary));
                holder.arrow.setColorFilter(context.getResources().getColor(R.color.text_color_medium_grey));
            }
        }

        // Set on every call, so a recycled view's click uses the position it is now showing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(position);
                // Read after toggleSelection, so the listener gets a size that already includes
                // this tap's change.
                selectedItemsCountChangedListener.onCountSelectedItemsChanged(selectedItems.size());
            }
        });
        return convertView;
    }

    public void setSelectedItemsCountsChangedListener(SelectedItemsCountsChangedListener selectedItemsCountChangedListener) {
        // A null argument is ignored and the earlier listener stays in place.
        if (selectedItemsCountChangedListener != null) {
            this.selectedItemsCountChangedListener = selectedItemsCountChangedListener;
        }
    }

    public interface SelectedItemsCountsChangedListener {
        void onCountSelectedItemsChanged(int count);
    }

    public static class ViewHolder {
        ImageView opponentIcon;
        ImageView opponentIconBG;
        TextView opponentDeviceName;
        TextView opponentName;
        RelativeLayout nameHolder;
        ImageView arrow;
    }
}
