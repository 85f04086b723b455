/*
 * Checks MultiMonitorActivity and CameraListAdapter. One test calls two auto-accepting camera
 * devices and expects one RecyclerView row per camera, in the order passed to start. It then
 * checks that one camera's hang-up removes only its row. The other test binds a single row holder
 * to two items in turn and checks which video track keeps a renderer.
 */
package com.ralnedor.eyecuraandroid.activities;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quickblox.QBBackend;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.ralnedor.eyecuraandroid.adapters.CameraListAdapter;
import com.ralnedor.eyecuraandroid.adapters.CameraListItem;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.cameraHelper.CamWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** One row per called camera, and a camera's hang-up removes its row. */
@RunWith(RobolectricTestRunner.class)
public class MultiMonitorActivityTest {

    /**
     * Reads camera_name from the row's child view; children are in on-screen order, so 0 is the
     * first visible row.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.camera_name)).getText().toString();
    }

    @Test
    public void rowsPerCameraAndHangUpRemovesItsRow() throws Exception {
        CamWorld.signIn(null, "0");
        QBBackend.Device kitchen = QBBackend.addDevice(CamWorld.EMAIL, "Kitchen");
        QBBackend.Device garden = QBBackend.addDevice(CamWorld.EMAIL, "Garden");
        // Auto-accept lets both devices connect without a separate accept step for each.
        kitchen.setAutoAccept(true);
        garden.setAutoAccept(true);

        // as OpponentsFragment.startCall does for two selected cameras
        Activity caller = CamWorld.callSession(kitchen.getId(), garden.getId());
        MultiMonitorActivity.start(caller, false, new ArrayList<QBUser>(Arrays.asList(kitchen.getUser(), garden.getUser())));
        MultiMonitorActivity activity = Robolectric.buildActivity(MultiMonitorActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Delivers a permission result with request code 1 and empty arrays before the calls are
        // checked.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        idle(300);
        assertTrue(NavigateActivity.showAdOnCameras);
        assertEquals("CONNECTED", kitchen.getCall().state);
        assertEquals("CONNECTED", garden.getCall().state);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_cameras);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows follow the order of the user list passed to start: Kitchen, then Garden.
        assertEquals("Kitchen", title(list, 0));
        assertEquals("Garden", title(list, 1));

        // After Kitchen hangs up, the count drops from 2 to 1, Garden moves to row 0 and its call
        // stays connected.
        kitchen.hangUp();
        idle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Garden", title(list, 0));
        assertEquals("CONNECTED", garden.getCall().state);
    }

    @Test
    public void aRecycledRowLeavesItsLastCamerasVideo() {
        CameraListItem kitchen = new CameraListItem();
        CameraListItem garden = new CameraListItem();
        kitchen.setVideoTrack(new QBRTCVideoTrack());
        garden.setVideoTrack(new QBRTCVideoTrack());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter adapter = new CameraListAdapter(activity, Arrays.asList(kitchen, garden));
        // One holder is bound to item 0 and then item 1, as happens when RecyclerView reuses a
        // row. The first item's track must lose its renderer, while the second keeps one.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new RecyclerView(activity), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertNull(kitchen.getVideoTrack().getRenderer());
        assertNotNull(garden.getVideoTrack().getRenderer());
    }
}
