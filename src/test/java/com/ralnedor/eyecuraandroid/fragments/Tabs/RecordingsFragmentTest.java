/*
 * Exercises the Recordings tab of NavigateActivity under Robolectric against real files in the
 * signed-in user's recordings folder. setUp resets Host, stores a user and creates that folder;
 * each test writes its files through video() before launching the activity and selecting the tab,
 * so the first load of the list already sees them. The helpers read the RecyclerView's laid-out
 * children by position, so a row index is a place on screen, not an adapter position. The first
 * test runs listing, playing and select-and-delete as one sequence whose later steps depend on the
 * earlier deletions.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import static com.ralnedor.eyecuraandroid.Host.EMAIL;
import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The Recordings tab lists the user's videos, opens one on a tap and deletes the selected. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {
    private Application app;
    private NavigateActivity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = Host.reset(300);
        Host.storeUser(false, "1");
        // The folder CameraVideoRecorder writes.
        folder = new File(Environment.getExternalStorageDirectory(), "RalneDor/" + EMAIL);
        folder.mkdirs();
    }

    /**
     * Creates the named file in the recordings folder with a fixed eight-byte content, whatever
     * its extension, and sets its modification time from date, parsed in the default locale and
     * time zone; the row's date text and the newest-first order both come from that time.
     */
    private File video(String name, String date) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(date).getTime());
        return file;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recordings_list);
    }

    /**
     * getChildAt counts only the rows currently laid out, so after a scroll index 0 is the first
     * row on screen.
     */
    private View row(int i) {
        return list().getChildAt(i);
    }

    private Bitmap thumbnail(int row) {
        return ((BitmapDrawable) ((ImageView) row(row).findViewById(R.id.video_icon)).getDrawable()).getBitmap();
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsOpensAndDeletesTheUsersVideos() throws Exception {
        File kitchen = video("Kitchen.mp4", "2026-03-01 10:15");
        File garage = video("Garage.mp4", "2026-03-02 08:00");
        // A non-video file and a _TEMP_ recording share the folder but must stay out of the list,
        // which is why the count below is 2.
        video("notes.txt", "2026-03-03 08:00");
        video("_TEMP_20260303_080000.mp4", "2026-03-03 08:00");
        activity = Host.launchNavigate(300);
        Host.selectTab(activity, R.id.navigation_recordings, 300);
        // Drops whatever the launch started, so the next getNextStartedActivity returns only the
        // intent from the tap.
        shadowOf(app).clearNextStartedActivities();

        // Newest first, with date and the .cache thumbnail.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Garage", text(0, R.id.video_name));
        assertEquals("2026-03-02 08:00", text(0, R.id.last_updated));
        assertEquals("Kitchen", text(1, R.id.video_name));
        assertEquals("2026-03-01 10:15", text(1, R.id.last_updated));
        // Checks where the row's bitmap was decoded from: the .cache folder inside the recordings
        // folder, in a file named after the video.
        assertEquals(new File(folder, ".cache/Kitchen.png").getPath(), shadowOf(thumbnail(1)).getCreatedFromPath());
        assertEquals(View.GONE, activity.findViewById(R.id.recordings_empty).getVisibility());

        // A tap plays the video.
        row(0).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The data is the bare absolute path parsed as a Uri, with no file scheme.
        assertEquals(Uri.parse(garage.getAbsolutePath()), play.getData());
        assertEquals("video/mp4", play.getType());

        // Select mode: a tap checks the row instead; delete removes the checked videos.
        shadowOf(activity).clickMenuItem(R.id.recordings_select);
        idle(300);
        CheckBox check = (CheckBox) row(1).findViewById(R.id.recording_check_box);
        assertEquals(View.VISIBLE, check.getVisibility());
        row(1).performClick();
        assertTrue(check.isChecked());
        // null shows that the tap in select mode only toggled the check box and started no player.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.recordings_delete);
        idle(300);
        assertFalse(kitchen.exists());
        assertTrue(garage.exists());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Garage", text(0, R.id.video_name));
        // After a delete the remaining row's check box is hidden again, so select mode has ended.
        assertEquals(View.GONE, ((CheckBox) row(0).findViewById(R.id.recording_check_box)).getVisibility());

        // The last one deleted: the empty text.
        shadowOf(activity).clickMenuItem(R.id.recordings_select);
        idle(300);
        row(0).performClick();
        shadowOf(activity).clickMenuItem(R.id.recordings_delete);
        idle(300);
        assertFalse(garage.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordings_empty).getVisibility());
    }

    @Test
    public void recycledRowsShowOnlyTheCheckedVideo() throws Exception {
        // Twenty files a minute apart, Clip10 to Clip29, so the newest-first list starts with
        // Clip29 and checking row 0 below checks that file.
        for (int i = 10; i < 30; i++) {
            video("Clip" + i + ".mp4", "2026-02-01 10:" + i);
        }
        activity = Host.launchNavigate(300);
        Host.selectTab(activity, R.id.navigation_recordings, 300);
        shadowOf(activity).clickMenuItem(R.id.recordings_select);
        idle(300);
        row(0).performClick();
        // scrolled past, the checked row's holder shows other videos: none of them checked
        for (int step = 0; step < 10; step++) {
            list().scrollBy(0, 100);
            // Each pass looks only at the rows laid out after that 100-pixel scroll.
            for (int i = 0; i < list().getChildCount(); i++) {
                assertFalse(((CheckBox) row(i).findViewById(R.id.recording_check_box)).isChecked());
            }
        }
    }
}
