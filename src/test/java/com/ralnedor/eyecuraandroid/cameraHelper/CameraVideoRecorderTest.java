/*
 * Drives CameraActivity's recording through Robolectric's MediaRecorder shadow. In place of the
 * encoder's output, the test writes a genuine MP4 at the path the recorder was given and then ends
 * the clip. Frames and writeClip build those clips with mp4parser, and seconds reads a result's
 * length back from its movie header. Each test signs in through CamWorld and launches the camera.
 * It then waits with await for the merge, because the merge runs off the test thread and only its
 * files show when it is done.
 */
package com.ralnedor.eyecuraandroid.cameraHelper;

import static com.ralnedor.eyecuraandroid.cameraHelper.CamWorld.await;
import static com.ralnedor.eyecuraandroid.cameraHelper.CamWorld.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each finished clip is merged into <camera>.mp4, which a free plan crops to the last 60 s. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoRecorderTest {

    /** A video track of frames at 30 fps (timescale 90000) and no sync table, i.e. every frame a key frame. */
    static class Frames extends AbstractTrack {
        /**
         * One duration per frame, in ticks of the track's 90000 timescale.
         */
        private final long[] durations;
        private final List<Sample> samples = new ArrayList<>();
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();

        Frames(int seconds) {
            super("frames");
            // Each frame lasts 3000 ticks, or 1/30 s. For example, 55 seconds gives 1650 frames
            // and 4,950,000 ticks.
            durations = new long[seconds * 30];
            Arrays.fill(durations, 3000);
            for (int i = 0; i < durations.length; i++) {
                // The last byte of each sample is the low byte of its frame index, so consecutive
                // frames differ.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, (byte) i})));
            }
            meta.setTimescale(90000);
            meta.setWidth(64);
            meta.setHeight(48);
            // The single visual sample entry that describes every sample, sized 64 by 48 like the
            // track metadata.
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(64);
            entry.setHeight(48);
            entry.setDataReferenceIndex(1);
            stsd.addBox(entry);
        }

        public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
        public long[] getSampleDurations() { return durations; }
        public TrackMetaData getTrackMetaData() { return meta; }
        /**
         * "vide" is the MP4 handler type that marks the track as video.
         */
        public String getHandler() { return "vide"; }
        public List<Sample> getSamples() { return samples; }
        /**
         * Nothing to release, as the samples are held in memory.
         */
        public void close() { }
    }

    /**
     * Builds a one-track movie of the given length and writes it to path. The channel is closed
     * before returning, so the file is complete before the recorder's listener is fired.
     */
    private static void writeClip(String path, int seconds) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new Frames(seconds));
        FileChannel channel = new FileOutputStream(path).getChannel();
        new DefaultMp4Builder().build(movie).writeContainer(channel);
        channel.close();
    }

    /**
     * Divides the movie header's duration by its own timescale, so the result is in seconds
     * whatever timescale the merge wrote.
     */
    private static double seconds(File file) throws Exception {
        IsoFile iso = new IsoFile(file.getPath());
        double duration = (double) iso.getMovieBox().getMovieHeaderBox().getDuration()
                / iso.getMovieBox().getMovieHeaderBox().getTimescale();
        iso.close();
        return duration;
    }

    /** Writes a real clip where the recorder records and ends it as MediaRecorder does at the clip length. */
    private static File finishClip(int seconds) throws Exception {
        // recorder() is the MediaRecorder the activity currently holds. Its shadow reports the
        // path it was told to write to.
        MediaRecorder recorder = recorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        File clip = new File(shadow.getOutputPath());
        // The recorder writes into a temporary file, which the tests later expect to be gone once
        // the merge has taken it.
        assertTrue(clip.getName().startsWith("_TEMP_"));
        writeClip(clip.getPath(), seconds);
        Thread.sleep(1100); // the next clip gets a new name
        // Firing the max-duration info makes the activity treat the clip as finished, merge it
        // into the camera video and start the next clip.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        return clip;
    }

    @Test
    public void clipsAreMergedAndCroppedToTheFreePlan() throws Exception {
        CamWorld.signIn(null, "0");
        final CameraActivity activity = CamWorld.launchCamera();
        // A tap on the record button starts recording. The wait on the indicator lets the start
        // complete before the recorder's state is checked.
        activity.findViewById(R.id.record_button_container).performClick();
        await(() -> activity.findViewById(R.id.recording_indicator_camera).getVisibility() == View.VISIBLE);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());

        // The file the merge writes: the account's folder under external storage, named after the
        // camera.
        final File video = new File(Environment.getExternalStorageDirectory(), "RalneDor/" + CamWorld.EMAIL + "/Kitchen.mp4");
        final File first = finishClip(55);
        // The merge is done once the first clip's temporary file is gone and the video has
        // content. With no earlier video, the result is the 55 s clip alone.
        await(() -> !first.exists() && video.length() > 0);
        assertEquals(55.0, seconds(video), 0.01);

        // A new recorder is set up after a max-duration stop. Waiting for it to record keeps
        // finishClip from reading the previous recorder's path.
        await(() -> recorder() != null && shadowOf(recorder()).getState() == ShadowMediaRecorder.STATE_RECORDING);
        final File second = finishClip(10);
        await(() -> !second.exists());
        // 65 s of video, cut to the last 60 s
        assertEquals(60.0, seconds(video), 0.05);
        // The merge's intermediate file is expected to be gone afterwards.
        assertFalse(new File(video.getParent(), "output1.mp4").exists());
    }

    /** A stop by the user merges its last clip; a merge that cannot write output1.mp4 keeps the video. */
    @Test
    public void stopMergesTheLastClipAndAFailedWriteKeepsTheVideo() throws Exception {
        CamWorld.signIn(null, "1");
        CameraActivity activity = CamWorld.launchCamera();
        final File video = new File(Environment.getExternalStorageDirectory(), "RalneDor/" + CamWorld.EMAIL + "/Kitchen.mp4");
        // Two rounds. The first merges a 5 s clip into an empty video. The second finds
        // output1.mp4 taken by a directory and must leave the 5 s video as it was.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.record_button_container).performClick();
            await(() -> recorder() != null && shadowOf(recorder()).getState() == ShadowMediaRecorder.STATE_RECORDING);
            // The clip is written while the recorder is still recording, before the user's stop.
            writeClip(shadowOf(recorder()).getOutputPath(), 5);
            Thread.sleep(1100); // the next clip gets a new name
            Host.idle(2100); // the record button is enabled again
            // The second tap stops recording, which merges the clip.
            activity.findViewById(R.id.record_button_container).performClick();
            await(() -> video.length() > 0);
            // A non-empty file only shows that writing has begun; the pause lets it finish before
            // the duration is read.
            Thread.sleep(500);
            assertEquals(5.0, seconds(video), 0.01);
            // A directory under the name the merge writes makes that write fail in the next round.
            new File(video.getParent(), "output1.mp4").mkdir();
        }
    }
}
