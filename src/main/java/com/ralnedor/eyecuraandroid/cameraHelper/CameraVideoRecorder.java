/*
 * Records camera video in short MediaRecorder clips and, outside motion mode, appends each
 * finished clip to one per-user video, keeping only the latest stretch that the account's time
 * limit allows. startRecording picks the base name and the limit, then launches MediaPrepareTask,
 * which holds the class lock while prepareVideoRecorder builds the recorder and starts it. When a
 * clip reaches its max duration, onInfo stops and releases the recorder and relocks the camera.
 * Outside motion mode it then starts the next clip and a MediaMergeTask together. stopRecording
 * stops the same way but restarts only when asked. The recorder and the base video name are
 * static, so every instance shares them, and the merge reads mOutputFileforMergeTask, which each
 * stop overwrites.
 */
package com.ralnedor.eyecuraandroid.cameraHelper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.ralnedor.eyecuraandroid.activities.CameraActivity;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CameraVideoRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener{
    private static final String TAG = "CameraVideoRecorder";
    private static final String CAMERA_FACING = "camera_facing";
    /**
     * Starts as the back camera unless a facing is stored in shared prefs; it is read only to
     * choose the orientation hint for the front camera in portrait.
     */
    private int cameraFacing;
    private SharedPrefsHelper sharedPrefsHelper;
    private QBUser currentUser;
    /**
     * startRecording overwrites this from the account type, so the constructor value holds only
     * until the first start.
     */
    private double recordingTime = 3600; //seconds, 1 hr by default
    /**
     * Only startRecording writes this, and only to true, so once an account of type "2" starts
     * recording it stays unlimited for the life of the object.
     */
    private Boolean timeUnlimited = false;
    /**
     * Holds the clip currently being recorded; prepareVideoRecorder replaces it with a new file
     * for each clip.
     */
    private File mOutputFile;
    /**
     * Copied from mOutputFile at each stop, because onInfo starts the next clip, which reassigns
     * mOutputFile, while the merge is still reading the finished clip.
     */
    private File mOutputFileforMergeTask;
    private Activity context; // activity context
    /**
     * Static, so every instance shares one recorder; release and prepare both lock on
     * CameraVideoRecorder.class.
     */
    private static MediaRecorder mMediaRecorder;
    private int position;
    public boolean isRecording= false;
    private boolean motionDetectionEnabled = false;
    private Camera mCamera;
    private SurfaceView mPreview;
    private String video_tag;
    private Integer clipDuration;
    /**
     * Static base file name without extension, with "_motion" appended in motion mode; the prepare
     * and merge tasks both build paths from it.
     */
    private static String videoName;
    public MotionDetector motionDetector;
    /**
     * Set by stopRecording and read by the merge's onPostExecute to decide whether to start a new
     * clip once merging ends, then cleared.
     */
    private Boolean startRecordingAgain = false;
    /**
     * Path relative to the external storage root, one folder per user full name.
     */
    private String FOLDER;

    /**
     * Requires a stored user, because getFullName is called on it. A stored camera facing must be
     * an Integer, since it is cast before unboxing.
     */
    public CameraVideoRecorder(Camera camera, SurfaceView previewSurface, Activity context, double recordingTime, int position){
        this.mCamera = camera;
        this.mPreview = previewSurface;
        this.context = context;
        this.recordingTime = recordingTime;
        this.position = position;
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        currentUser =sharedPrefsHelper.getQbUser();
        FOLDER = "/RalneDor/"+ currentUser.getFullName();
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK; // default = back
        if(sharedPrefsHelper.hasCameraFacing()){
            cameraFacing = (Integer) sharedPrefsHelper.get(CAMERA_FACING);
        }
    }


    /**
     * Appends the last finished clip to <videoName>.mp4, crops to the time limit, writes
     * output1.mp4 and renames it over the base video. Returns false and keeps the clip file when
     * the clip is empty or the files cannot be read, or output1.mp4 cannot be written.
     */
    class MediaMergeTask extends  AsyncTask<Void,Void,Boolean>{
        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG,"Merge Start");
            // Same path formula as the FOLDER field, recomputed from the user stored at the time
            // the task runs.
            String FOLDER = "/RalneDor/" + SharedPrefsHelper.getInstance().getQbUser().getFullName();
            File storageFolder = new File(Environment.getExternalStorageDirectory().toString()+ FOLDER);

            // File.length returns 0 for a missing file too, so a clip deleted after a failed stop
            // also ends the merge here.
            if (mOutputFileforMergeTask.length() == 0) {
                Log.d(TAG, "Current video is empty");
                return false;
            }
            Movie[] inMovies;
            try {
                // Add files to array - also relies on name of video files
                Movie movie1 = MovieCreator.build(storageFolder.getPath() + File.separator + videoName + ".mp4");
                // The base video comes first and the new clip second, so the appended tracks place
                // the new clip after the existing footage.
                Movie movie2 = MovieCreator.build(mOutputFileforMergeTask.getPath());
                inMovies = new Movie[]{movie1, movie2};
            }catch (NullPointerException e){
                // merging failed: the new clip becomes the video
                File inputPath = new File(mOutputFileforMergeTask.getPath());
                File outputPath = new File(storageFolder.getPath()+File.separator+videoName+".mp4");
                try {
                    // copyFile creates the destination if needed and overwrites it. If the copy
                    // throws, the delete is skipped and the clip stays on disk.
                    copyFile(inputPath,outputPath);
                    inputPath.delete();
                }catch (IOException copyException) {
                    copyException.printStackTrace();
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                // A null array is caught by the check below, so a read failure returns false and
                // keeps the clip file.
                inMovies = null;
            }
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            if(inMovies == null){
                Log.d(TAG,"Movies array is empty");
                return false;
            }
            // Merge files
            for (Movie movie : inMovies) {
                for (Track track : movie.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types for audio and video; tracks of
                    // any other handler are dropped from the result.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                    }
                }
            }
            Movie result = new Movie();
            // Append the audio tracks of both movies
            if (audioTracks.size() > 0) {
                // AppendTrack joins the samples in array order, base first and then clip; if it
                // throws, the result simply lacks an audio track.
                try {
                    result.addTrack(
                            new AppendTrack(
                                    audioTracks.toArray(
                                            new Track[audioTracks.size()]
                                    )
                            )
                    );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Append the video tracks of both movies
            if (videoTracks.size() > 0) {
                // Same as for audio: a failure leaves the result without a video track.
                try {
                    result.addTrack(
                            new AppendTrack(
                                    videoTracks.toArray(
                                            new Track[videoTracks.size()]
                                    )
                            )
                    );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            double startTime = 0;
            // The base duration is read from disk before the merged file replaces it, and the 10
            // matches the 10000 ms non-motion clip length. If the base cannot be opened,
            // movieDuration returns 0 and endTime becomes 10.
            double endTime = movieDuration(storageFolder.getPath()+
                    File.separator + videoName + ".mp4") + 10;
            List<Track> tracks = result.getTracks();
            // The tracks are emptied so that only the cropped versions built below end up in the
            // result.
            result.setTracks(new LinkedList<Track>());
            // keep only the last recordingTime seconds
            if (!timeUnlimited && (endTime > recordingTime)) {
                // Example: with recordingTime 60 and a 55 s base, endTime is 65 and startTime is
                // 5, so the first 5 s are dropped and about 60 s remain.
                startTime = endTime - recordingTime;
            }
            boolean timeCorrected = false;
            for (Track track : tracks) {
                // Only a track with sync samples (video keyframes) moves the cut points: start
                // snaps back to a sync sample and end snaps forward. A second such track throws.
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    startTime = correctTimeToSyncSample(track, startTime, false);
                    endTime = correctTimeToSyncSample(track, endTime, true);
                    timeCorrected = true;
                }
            }
            // generate trimmed tracks
            for (Track track : tracks) {
                // After the loop, startSample is the last sample whose start time is at most
                // startTime, and endSample is the last whose start time is at most endTime. The
                // strict lastTime check skips zero-duration samples that share a start time with
                // the sample before them.
                double lastTime = -1;
                long startSample = -1;
                long endSample = -1;
                double currentTime = 0;
                long currentSample = 0;
                // Example: timescale 1000 with 500-tick samples gives start times 0, 0.5, 1.0 and
                // 1.5, so a startTime of 1.2 yields startSample 2.
                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];
                    if (currentTime > lastTime && currentTime <= startTime) {
                        startSample = currentSample;
                    }
                    if (currentTime > lastTime && currentTime <= endTime) {
                        endSample = currentSample;
                    }
                    lastTime = currentTime;
                    // Sample durations are in track timescale units, so dividing by the timescale
                    // gives seconds.
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                result.addTrack(new CroppedTrack(track, startSample, endSample));
            }

            // make final mp4 file
            Container out = new DefaultMp4Builder().build(result);
            // Try-with-resources closes the channel. A write failure returns false and leaves both
            // the base video and the clip untouched.
            try (WritableByteChannel fc = new FileOutputStream(new File(storageFolder.getPath(),"output1.mp4")).getChannel()) {
                out.writeContainer(fc);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            File inputPath = new File(storageFolder.getPath()+ File.separator + "output1.mp4");
            File outputPath = new File(storageFolder.getPath()+ File.separator + videoName +".mp4");
            // The merged output1.mp4 replaces <videoName>.mp4; the results of the delete and the
            // rename are not checked.
            deleteandrename(inputPath,outputPath);
            // In motion mode the clip files stay on disk; otherwise the merged clip is removed.
            if(!motionDetectionEnabled){
                mOutputFileforMergeTask.delete();
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result){
            // Runs on the main thread whatever the result, so a failed merge still restarts
            // recording when startRecordingAgain is set.
            super.onPostExecute(result);
            Log.d(TAG,"Merge Complete");
            if(startRecordingAgain){
                // A null name keeps the current videoName, so the new clip merges into the same
                // base video.
                startRecording(motionDetectionEnabled, null);
            }
            startRecordingAgain = false;
        }
    }

    /**
     * In non-motion mode the restart is left to the merge's onPostExecute. In motion mode a
     * restart happens here at once. With no restart, the recorder and camera are handed back and
     * leftover _TEMP_ files are removed.
     */
    public void stopRecording(boolean startingAgain) {
        Log.d(TAG, "STOPPED RECORDING");
        startRecordingAgain = startingAgain;
        if(mMediaRecorder != null){
            // Detaching the listener keeps a max-duration onInfo from stopping this clip a second
            // time.
            mMediaRecorder.setOnInfoListener(null);
        }else{
            // With a null recorder, stop() below throws a NullPointerException, which the
            // RuntimeException handler catches.
            Log.d(TAG, "Why is mMediaRecorder null???");
        }
        try {

            // stop() throws a RuntimeException when no valid data was recorded. As in onInfo, the
            // failed clip is then deleted, so the merge sees length 0 and returns false.
            mMediaRecorder.stop();
            ((CameraVideoRecorderCallback)context).recordingStopped();
        }catch(RuntimeException e)
        {
            Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
            ((CameraVideoRecorderCallback)context).recordingStopped();
            if (mOutputFile != null) {
                mOutputFile.delete();
            }
            releaseMediaRecorder();

        }
        // Captured before any restart, because prepareVideoRecorder replaces mOutputFile.
        mOutputFileforMergeTask = mOutputFile;
        isRecording = false;
        if(!motionDetectionEnabled){
            new MediaMergeTask().execute(null,null,null);
        }

        if(motionDetectionEnabled && startRecordingAgain) {
            startRecording(true, null);
        }else {

            releaseMediaRecorder();
            try {
                // lock gives the camera back to this process after MediaRecorder used it; if it
                // throws, the temp cleanup and the mode reset below are skipped.
                mCamera.lock();
            } catch (Exception e) {
                return;
            }

            // Delete leftover temp files
            File[] filesArray = new File(Environment.getExternalStorageDirectory().toString() + FOLDER).listFiles();
            List<File> filesList = Arrays.asList(filesArray);
            Log.d(TAG, filesList.toString());


            // Cleared so that a later stop without a new startRecording behaves as non-motion.
            motionDetectionEnabled = false;

            if (filesList != null) {
                for (int index = 0; index < filesList.size(); index++) {

                    if (!filesList.get(index).exists()) {
                        Log.e(TAG, "ERROR: file not found: " + filesList.get(index).getName());

                    } else {
                        // The clip handed to the merge is deleted by the merge itself.
                        if (filesList.get(index).getName().startsWith("_TEMP_") && !filesList.get(index).equals(mOutputFileforMergeTask)) {
                            // A failed delete is only logged, and the loop goes on with the next
                            // file.
                            if (filesList.get(index).delete()) {
                                Log.d(TAG, "Successfully deleted: " + filesList.get(index).getName());

                            } else {
                                Log.e(TAG, "ERROR: could not delete: " + filesList.get(index).getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * reset then release frees the native recorder, and nulling the static field makes later calls
     * no-ops.
     */
    public void releaseMediaRecorder() {
        synchronized (CameraVideoRecorder.class) { // not while MediaPrepareTask sets the recorder up
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();   // clear recorder configuration
                mMediaRecorder.release(); // release the recorder object
                mMediaRecorder = null;

            }
        }
    }
    /**
     * A null fileName keeps the previous video_tag and videoName, and the "_motion" suffix is
     * added only when a new name is given. If a clip is already recording, only the mode and
     * limits change.
     */
    public void startRecording(boolean motionDetectionEnabled, String fileName){
        Log.d(TAG,"Init start recording");

        if(fileName!=null){
            video_tag = fileName;
            videoName = video_tag;
            if(motionDetectionEnabled){
                videoName += "_motion";
            }
        }

        // account_type must be stored, since equals is called on it: "1" gives 3600 s, "2" gives
        // unlimited, and anything else gives 60 s.
        String accountType = (String) sharedPrefsHelper.get("account_type");
        if(accountType.equals("1")){
            recordingTime = 3600;
        }else if(accountType.equals("2")){
            timeUnlimited = true;
        }else {
            recordingTime = 60;
        }
        if(timeUnlimited){
            Log.d(TAG,"You have unlimited recording time");
        }else {
            Log.d(TAG,"You have "+recordingTime/60+" minutes of recording time");
        }

        this.motionDetectionEnabled = motionDetectionEnabled;
        if(!isRecording){
            // Replaces the camera passed to the constructor with the one currently held by
            // CameraActivity.
            mCamera = CameraActivity.mCamera;
            new MediaPrepareTask().execute(null,null,null);
        }
    }
    /**
     * Re-binds the preview surface and retries startPreview up to three times, counting 3, 2, 1
     * and stopping at the first success. If all three fail, the method just returns.
     */
    public void setCameraAndPosition(Camera camera,SurfaceView previewSurface,int position){
        this.mCamera = camera;
        this.mPreview = previewSurface;
        this.position = position;
        try {
            mCamera.setPreviewDisplay(this.mPreview.getHolder());
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
        int retryCount = 3;
        for (;retryCount!=0;retryCount--) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }
    /**
     * Nulling the field keeps a second call from releasing the camera twice.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }
    /**
     * Returns false if camera parameters or sizes cannot be read, no output file is available, or
     * prepare fails. MediaPrepareTask releases the recorder on false.
     */
    private boolean prepareVideoRecorder(){
        Log.d(TAG,"Preparing Video Recorder");


        releaseMediaRecorder(); // a restart in motion mode stops the old recorder without releasing it
        mMediaRecorder = new MediaRecorder();

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString()+ FOLDER);
        File mediaFile = new File((mediaStorageDir.getPath()
                + File.separator + videoName + ".mp4"));

        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
        // Outside motion mode this makes sure <videoName>.mp4 exists before the first merge reads
        // it as the base video.
        if(! motionDetectionEnabled && ! mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Camera.Parameters params;
        CamcorderProfile mProfile;
        try{
            params = mCamera.getParameters();
            List<Camera.Size> previewSizes= params.getSupportedPreviewSizes();
            // The QUALITY_HIGH profile keeps its codecs and bitrates but takes the frame size
            // chosen here. Any exception, including a null size, ends preparation with false.
            Camera.Size recordingSize = CameraHelper.getOptimalVideoSize(params.getSupportedVideoSizes(), previewSizes, mPreview.getWidth(), mPreview.getHeight());

            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            mProfile.videoFrameWidth = recordingSize.width;
            mProfile.videoFrameHeight = recordingSize.height;
        }catch (Exception e){
            Log.d(TAG,"mcamera is not defined");
            return false;
        }


        try {
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(CameraHelper.getDisplayOrientation(context));
        } catch (Exception e) {
            Log.d(TAG, "Could not change oriantetion camera");
        }

        try {
            params.setRotation(CameraHelper.getDisplayOrientation(context));
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.d(TAG, "could not set camera parameters set rotation");
        }

        try {
            // The camera must be unlocked before setCamera so MediaRecorder can use it; a failure
            // is only logged.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
        } catch (Exception e) {
            Log.d(TAG, "Could not unlock camera");
        }

        mMediaRecorder.setOnInfoListener(this);
        mMediaRecorder.setOnErrorListener(this);


        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // MediaRecorder requires sources to be set before setProfile, and the profile before the
        // output file and prepare.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        //use camcorder profile with width, height params for the preview size
        mMediaRecorder.setProfile(mProfile);




        // Step 4: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 5: Set the clip duration
        if (this.motionDetectionEnabled == true) {
            clipDuration = 30000; // longer duration (in ms) for video without us actively recording
        } else {
            clipDuration = 10000;
        }
        // Reaching this limit in ms fires onInfo, which closes the clip: 30 s in motion mode, 10 s
        // otherwise.
        mMediaRecorder.setMaxDuration(clipDuration);

        // Step 6: Set the output file
        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO, videoName, motionDetectionEnabled);

        // A null file means CameraHelper produced no path, so nothing is recorded.
        if (mOutputFile == null) {
            return false;
        }

        mMediaRecorder.setOutputFile(mOutputFile.getPath());

        // In portrait the front camera adds 180 (90 becomes 270 and 270 becomes 90), and the back
        // camera always uses 90. Other orientations pass through modulo 360.
        if(CameraHelper.lastOrientation == 90 || CameraHelper.lastOrientation == 270) {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mMediaRecorder.setOrientationHint((CameraHelper.lastOrientation + 180) % 360);
            } else {
                mMediaRecorder.setOrientationHint(90);
            }
        } else {

            mMediaRecorder.setOrientationHint((CameraHelper.lastOrientation) % 360);
        }



        // Step 7: Prepare configured MediaRecorder
        try {
            // Both failure paths release the recorder so the next attempt starts from a fresh one.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }
    /**
     * Computes date2 minus date1, so the result is negative when date2 is earlier; convert
     * truncates, so 90000 ms in MINUTES gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillis = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillis,TimeUnit.MILLISECONDS);
    }
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.d(TAG, "Last onInfo was " + Integer.toString(clipDuration/1000) + " seconds ago");
        try {
            mMediaRecorder.stop();
            ((CameraVideoRecorderCallback)context).recordingStopped();
        }catch(RuntimeException e)
        {
            Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
            ((CameraVideoRecorderCallback)context).recordingStopped();
            // Deleting the failed clip makes its length 0, so the merge returns false without
            // touching the base video.
            mOutputFile.delete();
        }
        releaseMediaRecorder();

        try {
            mCamera.lock();
        } catch (Exception e) {
            Log.d(TAG, "Camera luck error");
        }

        mOutputFileforMergeTask = mOutputFile;

        isRecording = false;
        if(!motionDetectionEnabled){
            new MediaPrepareTask().execute(null,null,null);
            new MediaMergeTask().execute(null,null,null);
        }

    }

    /**
     * If the rename fails after the delete, the base video is gone and output1.mp4 remains.
     */
    private void deleteandrename(File inputFile, File outputFile){

        // replace the output file with the input file
        outputFile.delete(); // perform the deletion

        inputFile.renameTo(outputFile);
    }
    /**
     * Divides the movie header duration by its timescale, so 90000 at a timescale of 1000 gives 90
     * s; an unreadable file gives 0.
     */
    private static double movieDuration(String filePath){
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        double lengthInSeconds = (double)
                isoFile.getMovieBox().getMovieHeaderBox().getDuration() /
                isoFile.getMovieBox().getMovieHeaderBox().getTimescale();
        try {
            isoFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lengthInSeconds;
    }
    /**
     * Sync sample numbers are 1-based and must be sorted for binarySearch. Example: with sync
     * samples at 0, 2 and 4 s and cutHere 3, next returns 4 and otherwise 2; with cutHere 5 both
     * return 4.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];


            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * The destination is created before the source is opened, so a missing source still leaves an
     * empty destination. The finally block closes whichever channels were opened.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // make sure the destination file exists
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.d(TAG,"MediaRecorder ERROR: "+what+","+extra);
    }
    /**
     * Prepares and starts one clip on a background thread, so recordingStarted is called off the
     * main thread, and context must implement CameraVideoRecorderCallback.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG,"MediaPrepareTask");
            // The recorder is static and shared, so the main thread releases it only between tasks.
            synchronized (CameraVideoRecorder.class) {
                if(prepareVideoRecorder()){
                    try {
                        mMediaRecorder.start();
                        // isRecording is set only after start succeeds, so startRecording will not
                        // launch a second prepare over a running clip.
                        isRecording = true;
                        ((CameraVideoRecorderCallback)context).recordingStarted();          // inform the user that recording has started
                        Log.d(TAG,"RECORDING");
                    } catch (Exception e) {
                        Log.e(TAG, "Media Recorder start fail: " + e.toString());
                        releaseMediaRecorder();
                        return false;
                    }
                }else {
                    releaseMediaRecorder();
                    Log.e(TAG, "Could not prepare video recorder");
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){
            // Only logs the result; the failure paths have already released the recorder.
            Log.d(TAG,"onPostExecute MediaPrepareTask, result: "+Boolean.toString(result));

        }

    }
    /**
     * Waits up to one second on its own monitor, then sets the ringer back to normal, even if the
     * wait is interrupted, since the restore is in finally.
     */
    class UnmuterThread implements Runnable {
        @Override
        public void run() {
            synchronized (this) {
                try {
                    wait(1000);

                } catch (InterruptedException ignore) {

                } finally {
                    // Restore ringer mode.
                    AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            }
        }
    }


}
