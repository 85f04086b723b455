/*
 * Lists the .mp4 videos in the signed-in user's folder under external storage, newest first. The
 * options menu can switch the list into select mode and delete the checked files. loadRecordings
 * scans the folder, builds RecordingListItems, replaces the adapter and then invalidates the menu,
 * so onCreateOptionsMenu reads the new adapter's count and select mode. It runs when the view is
 * created, when the tab is shown again and after a delete. The adapter field is the state shared
 * by the list and the menu, and it is null until the first load.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.adapters.RecordingListAdapter;
import com.ralnedor.eyecuraandroid.adapters.RecordingListItem;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Recordings tab: the videos CameraVideoRecorder wrote to <external storage>/RalneDor/<user full
 * name>, newest first. The menu turns on select mode and deletes the checked videos.
 */
public class RecordingsFragment extends Fragment {
    private RecyclerView recordingsView;
    private TextView emptyView;
    private RecordingListAdapter recordingListAdapter;

    public RecordingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
        // never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recordingsView = view.findViewById(R.id.recordings_list);
        emptyView = view.findViewById(R.id.recordings_empty);
        recordingsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadRecordings();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // NavigateActivity only hides and shows this tab, so the folder is read again each time.
        if (!hidden) {
            loadRecordings();
        }
    }

    private void loadRecordings() {
        // The folder is named after the stored user's full name, so a user named Ann Lee gives
        // /RalneDor/Ann Lee. getQbUser returns null when no user is stored, so this step needs a
        // signed-in user.
        String folder = "/RalneDor/" + SharedPrefsHelper.getInstance().getQbUser().getFullName();
        // listFiles returns null when the folder does not exist or cannot be read, and the check
        // below treats that as an empty list.
        File[] files = new File(Environment.getExternalStorageDirectory().toString() + folder).listFiles();
        List<File> videos = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // _TEMP_ clips are still being recorded or merged into <camera>.mp4.
                if (file.isFile() && file.getName().endsWith(".mp4") && !file.getName().startsWith("_TEMP_")) {
                    videos.add(file);
                }
            }
        }
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared with a, not a with b, which sorts in descending order so the most
                // recently modified file comes first.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        List<RecordingListItem> items = new ArrayList<>();
        for (File video : videos) {
            String name = video.getName();
            // The title drops the last four characters, which are the .mp4 suffix the filter
            // guaranteed, so clip.mp4 becomes clip. The absolute path is kept so that a delete can
            // find the file.
            items.add(new RecordingListItem(name.substring(0, name.length() - 4),
                    dateFormat.format(new Date(video.lastModified())), video.getAbsolutePath()));
        }

        // Every load replaces the adapter with a new one, so the list always matches the folder as
        // it was just read.
        recordingListAdapter = new RecordingListAdapter(getActivity(), items);
        recordingsView.setAdapter(recordingListAdapter);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Rebuilds the menu, so Select appears only when the folder held videos.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so items are not duplicated. Visibility then
        // follows the adapter: Select shows when videos exist and select mode is off, and Delete
        // and Cancel show only in select mode. With no adapter yet, all three stay hidden.
        menu.clear();
        inflater.inflate(R.menu.menu_recordings, menu);
        boolean hasVideos = recordingListAdapter != null && recordingListAdapter.getItemCount() > 0;
        boolean selectMode = recordingListAdapter != null && recordingListAdapter.selectMode;
        menu.findItem(R.id.recordings_select).setVisible(hasVideos && !selectMode);
        menu.findItem(R.id.recordings_delete).setVisible(selectMode);
        menu.findItem(R.id.recordings_cancel).setVisible(selectMode);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.recordings_select:
                recordingListAdapter.enableSelectMode(true);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.recordings_cancel:
                recordingListAdapter.enableSelectMode(false);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.recordings_delete:
                List<String> selected = recordingListAdapter.getSelectedVideoPaths();
                // A null list means nothing was selected. The result of delete is not checked, so
                // a file that could not be deleted appears again after the reload.
                if (selected != null) {
                    for (String path : selected) {
                        new File(path).delete();
                    }
                }
                loadRecordings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
