/*
 * Runs a camera video test in three phases. First a countdown runs over the live preview. Then the
 * test records for a set time to a temporary .3gp file, and finally it loops that file with pass
 * and fail buttons. mStatus tracks the phase and decides what onPause, onResume, startRecording
 * and the surface callbacks do. One MSG_UPDATE_TIMER message drives both countdowns through
 * doUpdateUI, while the recorder's max-duration event ends recording. Recorder and player setup
 * run on AsyncTasks, and both objects come from MediaItemSingleton and are reset between uses.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the playback view's surface callback, as the player's prepared listener and
 * as the recorder's info listener.
 */
abstract class BaseCameraVideoTest extends BaseCameraTest implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaRecorder.OnInfoListener
{
    private static final String TAG = BaseCameraVideoTest.class.getSimpleName();

    // handler variable
    private static final int MSG_UPDATE_TIMER = 1;
    /**
     * Posted when recorder or player setup fails; doUpdateUI then shows a toast and fails the
     * test.
     */
    private static final int MSG_INIT_VIDEO_RECORDER_FAIL = 2;
    private static final int MSG_INIT_VIDEO_PLAYER_FAIL = 3;

    /**
     * Output of the latest recording. Each prepare attempt assigns a new temporary file, playback
     * reads it, and onDestroy deletes the last one.
     */
    private File tempFile;

    private MediaRecorderTask mediaRecorderTask;
    private MediaRecorder mediaRecorder;
    private Camera.Size previewSize;
    private List<Camera.Size> supportedPreviewSize;
    private List<Camera.Size> supportedVideoSize;
    /**
     * Seconds left, shared by the preparation countdown and the recording countdown; each
     * MSG_UPDATE_TIMER tick lowers it by one.
     */
    private int mCountDown;
    /**
     * Recording length in seconds, read in onTestStart; it sets both the recorder's max duration
     * and the visible recording countdown.
     */
    private int record_time;

    private AudioManager audioManager;
    /**
     * Music stream volume saved in onCreate; playback raises the stream to maximum and
     * releaseMediaPlayer puts this value back.
     */
    private int originalVolume;

    private MediaPlayer mediaPlayer;
    private MediaPlayerPrepareTask playerTask;

    /**
     * String resource for the confirm prompt; subclasses set it before the confirm buttons are
     * shown.
     */
    protected int mConfirmID = -1;

    // status
    private enum CameraStatus {INIT, PREPARE, PAUSE_PREPARE, RECORDING, PAUSE_RECORDING, PLAYING, PAUSE_PLAYING};
    /**
     * Phase of the test; the PAUSE_ values remember which phase onPause interrupted so onResume
     * and surfaceCreated know how to continue.
     */
    private CameraStatus mStatus = CameraStatus.INIT;

    // constant
    private final int PREPARE_TIME_SECOND = 3;



    BaseCameraVideoTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI()
    {
        Logger.d(TAG, "showCameraUI");

        mSurfaceV.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        tvCountdown.setVisibility(View.VISIBLE);

        // hide the following views
        videoView.setVisibility(View.GONE);
        actionLayoutLine1.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initCamera()
    {
        Logger.d(TAG, "initCamera");

        // PREPARE is set before the camera callback arrives so that startRecording accepts the end
        // of the countdown.
        mStatus = CameraStatus.PREPARE;

        // The camera is opened only while camera is null; onSurfaceDestroyed clears it so a later
        // call opens it again.
        if (camera == null) {
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera cam) {
                    Logger.d(TAG, "onSurfaceCreated");
                    camera = cam;

                    // Preview sizes are captured here because both recorder setups size the video
                    // from them.
                    setCameraPreviewSize(cam);
                    initPrepareTimer();
                }

                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "onSurfaceDestroyed");
                    camera = null;
                }
            });
        }
    }

    @Override
    protected void onCreate() {
        Logger.d(TAG, "onCreate");
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Saved once so releaseMediaPlayer can undo the maximum volume set for playback.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mStatus = CameraStatus.INIT;
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        // A pause during the countdown or during recording discards progress: the countdown
        // restarts from the waiting time and recording is redone. PAUSE_PLAYING is left to
        // surfaceCreated.
        if (mStatus == CameraStatus.PAUSE_PREPARE || mStatus == CameraStatus.PAUSE_RECORDING) {
            mStatus = CameraStatus.PREPARE;
            initPrepareTimer();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.d(TAG, "onPause");

        if (mStatus == CameraStatus.PREPARE) {
            removeMessage(MSG_UPDATE_TIMER);

            mStatus = CameraStatus.PAUSE_PREPARE;
        }
        else if (mStatus == CameraStatus.RECORDING) {
            removeMessage(MSG_UPDATE_TIMER);

            // Resetting the recorder stops the partial recording; true lets a setup task that is
            // still running be interrupted.
            releaseMediaRecorder(true);

            mStatus = CameraStatus.PAUSE_RECORDING;
        }
        else if (mStatus == CameraStatus.PLAYING) {
            // surfaceDestroyed pauses the player; this status only tells surfaceCreated to restart
            // it.
            mStatus = CameraStatus.PAUSE_PLAYING;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        // The last temporary recording is removed, then the shared recorder and player are reset.
        if (tempFile != null) {
            tempFile.delete();
        }
        releaseMediaRecorder(true);
        releaseMediaPlayer();
    }

    @Override
    protected void onTestStart()
    {
        super.onTestStart();
        Logger.d(TAG, "onTestStart");

        // Read when the test starts so the recorder's max duration and the countdown use the
        // subclass's length.
        record_time = getRecordTime();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        Logger.d(TAG, "onTestStop");

        // Drops the pending tick so no countdown step or recording start fires after the test
        // stops.
        removeMessage(MSG_UPDATE_TIMER);
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);

        switch (msg.what) {
            case MSG_UPDATE_TIMER: {
                // With a waiting time of 3, updateTimer shows 3, then ticks show 2, 1 and 0. The
                // fourth tick makes the count -1 and calls startRecording, about four seconds
                // after the start. The recording countdown ends the same way, but startRecording
                // then does nothing because the status is RECORDING.
                mCountDown--;
                if (mCountDown >= 0) {
                    updateTimer();
                }
                else {
                    startRecording();
                }
                break;
            }
            case MSG_INIT_VIDEO_RECORDER_FAIL: {
                Logger.d(TAG, "MSG_INIT_VIDEO_RECORDER_FAIL");
                showInitVideoRecorderFail();
                setTestResult(false);
                break;
            }
            case MSG_INIT_VIDEO_PLAYER_FAIL: {
                Logger.d(TAG, "MSG_INIT_VIDEO_PLAYER_FAIL");
                showInitMediaPlayerFail();
                setTestResult(false);
                break;
            }
        }
    }

    // 1. Count down
    private void initPrepareTimer()
    {
        Logger.d(TAG, "initPrepareTimer");

        mCountDown = getWaitingTime();
        // Hiding the recording line keeps the dot from blinking during preparation.
        actionLayoutLine1.setVisibility(View.GONE);
        updateTimer();
    }

    /**
     * Takes the optional waitingTime from extraJSON; if it is missing or not an int, the default
     * of 3 seconds is kept.
     */
    private int getWaitingTime() {
        int time = PREPARE_TIME_SECOND;
        if (extraJSON != null && extraJSON.has("waitingTime")) {
            try {
                time = extraJSON.getInt("waitingTime");
            } catch (JSONException e) {
                Logger.e(TAG, "setupWaitingTime error " + e);
            }
        }
        Logger.d(TAG, "setupWaitingTime= " + time);
        return time;
    }

    private void updateTimer()
    {
        Logger.d(TAG, "updateTimer: " + mCountDown);

        // While the recording line is visible, each tick flips the dot's enabled state, so it
        // blinks once per second.
        if (actionLayoutLine1.getVisibility() == View.VISIBLE) {
            recordingPoint.setEnabled(!recordingPoint.isEnabled());
        }
        // Removing any queued tick first keeps only one timer message pending, so restarting does
        // not double the tick rate.
        removeMessage(MSG_UPDATE_TIMER);

        tvCountdown.setText(String.valueOf(mCountDown));
        Message msg = prepareMessage(MSG_UPDATE_TIMER);
        notifyUpdateUI(msg, 1000);
    }

    // 2. Start recording
    private void startRecording() {
        Logger.d(TAG, "startRecording, status= " + mStatus);

        // Only the preparation countdown may start a recorder; the end of the recording countdown
        // or a stale tick finds another status and is ignored.
        if (mStatus == CameraStatus.PREPARE) {
            setupMediaRecorder();
        }
    }

    private void setupMediaRecorder()
    {
        mediaRecorderTask = new MediaRecorderTask();
        // Recorder preparation and start run off the UI thread; onPostExecute continues on the UI
        // thread.
        mediaRecorderTask.execute((Void) null, (Void) null, (Void) null);
    }

    // 3 (1). Change UI for recording
    private void showRecordingView() {
        // hide the 2-button layout and show the recording line
        findViewById(R.id.layout_2btn).setVisibility(View.GONE);
        // RECORDING makes onPause reset the recorder and makes a later startRecording call do
        // nothing.
        mStatus = CameraStatus.RECORDING;
        actionLayoutLine1.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.camera_video_act3);
    }

    // 3 (2). Init record count down
    private void initRecordTimer()
    {
        mCountDown = record_time;
        updateTimer();
    }

    // 3 (3). Setup record watcher if record meets max time
    private void setOnInfoListener()
    {
        // Needed so onInfo receives the max-duration event that ends recording.
        mediaRecorder.setOnInfoListener(this);
    }

    private void showInitVideoRecorderFail() {
        Toast.makeText(mContext, R.string.video_recorder_fail, Toast.LENGTH_SHORT).show();
    }

    // When record meets max time
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recorder was given record_time * 1000 ms as max duration, so this event ends
        // recording, not the visible countdown. Reset stops the recorder, lock takes the camera
        // back from it, and the preview is stopped before playback begins.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Logger.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");

            releaseMediaRecorder(true);
            camera.lock();
            camera.stopPreview();

            startMediaPlayer();
        }
    }

    private class MediaRecorderTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Tries the profile-based setup first. If start throws, it rebuilds the recorder with
            // explicit 3GPP, H.264 and AAC settings and tries once more. If the profile setup
            // itself fails, no second setup is tried and false is returned.
            boolean result = false;
            if (prepareVideoRecorder()) {
                try {
                    mediaRecorder.start();
                } catch (RuntimeException re) {
                    if (prepareVideoRecorder2()) {
                        try {
                            mediaRecorder.start();
                        } catch (RuntimeException re2) {
                            return false;
                        }
                    }   else {
                        return false;
                    }
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(TAG, "onPostExecute, result= " + result);

            if (result) {
                // Status, listener and countdown are set only after recording has really started.
                showRecordingView();

                setOnInfoListener();
                initRecordTimer();  // record count down
            }
            else {
                Logger.e(TAG, "prepare video recorder fail");
                // Reported through the handler so the toast and the failed result are handled in
                // doUpdateUI.
                notifyUpdateUI(MSG_INIT_VIDEO_RECORDER_FAIL);
            }
        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "onCancelled");
            // Because the task already reports cancelled, releaseMediaRecorder skips the cancel
            // and only resets the recorder.
            releaseMediaRecorder(true);
        }
    }

    private boolean prepareVideoRecorder()
    {
        Logger.d(TAG, "prepareVideoRecorder");

        boolean ok = false;
        CamcorderProfile profile = getCamProfile();
        // With no usable profile the camera is left locked and false is returned.
        if (profile != null) {
            try {
                // The camera must be unlocked before MediaRecorder.setCamera can use it; it stays
                // unlocked if a later step throws.
                camera.unlock();
                getMediaRecorder();
                mediaRecorder.setCamera(camera);

                // MediaRecorder needs the sources set before setProfile, and setProfile before the
                // size, output file and prepare.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                mediaRecorder.setProfile(profile);
                mediaRecorder.setMaxDuration(record_time * 1000);
                // Overrides the profile's video size with the camera's current preview size.
                mediaRecorder.setVideoSize(previewSize.width, previewSize.height);

                tempFile = Assistant.getTempFile(mContext, ".3gp");
                mediaRecorder.setOutputFile(tempFile.getAbsolutePath());
                // Stores the rotation in the file so playback appears upright.
                mediaRecorder.setOrientationHint(getCameraDisplayOrientation());
                mediaRecorder.setPreviewDisplay(mSurfaceV.getHolder().getSurface());
                mediaRecorder.prepare();

                ok = true;
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    private boolean prepareVideoRecorder2()
    {
        Logger.d(TAG, "prepareVideoRecorder2");

        // Runs only after prepareVideoRecorder succeeded and start failed, so the camera is
        // already unlocked. The output format must come before the video size and encoders.
        boolean ok = true;

        try {
            getMediaRecorder();
            mediaRecorder.setCamera(camera);

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            setVideoSize(mediaRecorder);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setMaxDuration(record_time * 1000);

            tempFile = Assistant.getTempFile(mContext, ".3gp");
            mediaRecorder.setOutputFile(tempFile.getAbsolutePath());
            mediaRecorder.setOrientationHint(getCameraDisplayOrientation());
            mediaRecorder.setPreviewDisplay(mSurfaceV.getHolder().getSurface());
            mediaRecorder.prepare();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            ok = false;
        }
        catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    private void getMediaRecorder()
    {
        // The recorder is fetched from MediaItemSingleton once and reset on every use, so no
        // setting from an earlier attempt carries over.
        if (mediaRecorder == null) {
            mediaRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
        }
        mediaRecorder.reset();
    }

    private CamcorderProfile getCamProfile()
    {
        CamcorderProfile profile = null;

        int mCamId = getCameraId();

        // With one camera the id becomes 0, and with none it becomes -1.
        if (Camera.getNumberOfCameras() <= 1) {
            mCamId = Camera.getNumberOfCameras() - 1;
        }

        // Above API 10 each quality is checked before it is requested, and the first available one
        // wins in the order LOW, 480P, 720P, QVGA, HIGH. On older versions LOW for the chosen
        // camera is tried, then HIGH of the default camera.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (CamcorderProfile.hasProfile(mCamId, CamcorderProfile.QUALITY_LOW)) {
                profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_LOW);
            }
            if (profile == null && CamcorderProfile.hasProfile(mCamId, CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_480P);
            }
            if (profile == null && CamcorderProfile.hasProfile(mCamId, CamcorderProfile.QUALITY_720P)) {
                profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_720P);
            }
            if (profile == null && CamcorderProfile.hasProfile(mCamId, CamcorderProfile.QUALITY_QVGA)) {
                profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_QVGA);
            }
            if (profile == null && CamcorderProfile.hasProfile(mCamId, CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_HIGH);
            }
        }
        else {
            if ((profile = CamcorderProfile.get(mCamId, CamcorderProfile.QUALITY_LOW)) == null) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        }
        return profile;
    }

    private int getCameraId()
    {
        // The front-camera cases pick id 1, and every other case picks id 0.
        int camId = 0; // back camera.
        TestCaseManager.TEST_CASE testCase= getEnum();
        if (testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST2) {
            camId = 1; // 0 is back camera, 1 is front camera.
        }

        // With one camera the id becomes 0, and with none it becomes -1.
        if (Camera.getNumberOfCameras()<=1) {
            camId = Camera.getNumberOfCameras()-1;
        }
        return camId;
    }

    private int getCameraDisplayOrientation() {
        int cameraId = getCameraId();
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        // Converts the display rotation constant into degrees.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        // A front camera mounted at 270 with the display at 90 gives (270 + 90) % 360 = 0. A back
        // camera mounted at 90 with the display at 0 gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Logger.d(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            Logger.d(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }
        Logger.d(TAG, "getDisplayOrientation= " + result);
        return result;
    }

    private void releaseMediaRecorder(boolean cancelTask)
    {
        Logger.d(TAG, "releaseMediaRecorder, cancelTask= " + cancelTask);

        // The isCancelled check stops a second cancel when the task's own onCancelled calls this
        // method.
        if (mediaRecorderTask != null && !mediaRecorderTask.isCancelled()) {
            mediaRecorderTask.cancel(cancelTask);
        }
        if (mediaRecorder != null) {
            // Reset returns the shared recorder to its idle state so it can be configured again.
            mediaRecorder.reset();
        }
    }

    private void startMediaPlayer()
    {
        Logger.d(TAG, "startMediaPlayer");
        mStatus = CameraStatus.PLAYING;

        // Plays the recording at full music volume; releaseMediaPlayer restores the saved level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        setupMediaPlayer();
        // The confirm buttons appear at once while the player is prepared in the background.
        showConfirmView();
    }

    private class MediaPlayerPrepareTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return prepareMediaPlayer();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(TAG, "MediaPlayerPrepareTask: onPostExecute, result= " + result);

            if (result) {
                // Playback waits for the video surface; surfaceCreated then attaches the display
                // and prepares the player.
                setupSurfaceHolder();
            }
            else {
                notifyUpdateUI(MSG_INIT_VIDEO_PLAYER_FAIL);
            }
        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "MediaPlayerPrepareTask: onCancelled");
            releaseMediaPlayer();
        }
    }

    // 4. Media player start to play
    private void setupMediaPlayer()
    {
        Logger.d(TAG, "setupMediaPlayer");

        playerTask = new MediaPlayerPrepareTask();
        playerTask.execute((Void) null, (Void) null, (Void) null);
    }

    // 5. Show confirm view
    private void showConfirmView()
    {
        mSurfaceV.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.VISIBLE);

        showConfirmBtn();
    }

    private void showConfirmBtn()
    {
        showRetryBtn();
        // The prompt text comes from mConfirmID; the first listener passes the test and the second
        // fails it.
        setConfirmLayout(getString(mConfirmID), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    private void showRetryBtn()
    {
        TestCaseManager.TEST_CASE testCase = getEnum();

        // Only the TEST2 variants offer a retry button.
        if (testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST2 || testCase == TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST2) {
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            });
        }
    }

    private void retry() {
        Logger.d(TAG, "retry");
        // Back to PREPARE so the end of the countdown starts a new recording; releasing the player
        // also restores the saved volume.
        mStatus = CameraStatus.PREPARE;
        releaseMediaPlayer();
        showCameraUI();
        initPrepareTimer();
    }

    private void setupSurfaceHolder()
    {
        Logger.d(TAG, "setupSurfaceHolder");

        videoView.setVisibility(View.VISIBLE);

        final SurfaceHolder sfHolder = videoView.getHolder();
        sfHolder.addCallback(this);
        // Platform versions up to Honeycomb need push-buffer surfaces to show video.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            sfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "video player, surfaceCreated");

        mediaPlayer.setDisplay(holder);

        // After a pause the player is already prepared, so it only restarts. Otherwise it prepares
        // asynchronously and onPrepared starts it.
        if (mStatus == CameraStatus.PAUSE_PLAYING) {
            mStatus = CameraStatus.PLAYING;
            mediaPlayer.start();
        }
        else {
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, "video player, surfaceChanged");
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "video player, surfaceDestroyed");
        // Pausing here lets surfaceCreated resume from PAUSE_PLAYING when the surface returns.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.d(TAG, "onPrepared");

        try {
            mediaPlayer.start();
            // Loops until the tester answers with one of the confirm buttons.
            mediaPlayer.setLooping(true);
        }
        catch (Exception e) {
            Logger.d(TAG, "surfaceCreated, start media player error: " + e.toString());
            e.printStackTrace();
        }
    }

    private void setCameraPreviewSize(Camera c)
    {
        Camera.Parameters p = c.getParameters();

        previewSize = p.getPreviewSize();
        supportedPreviewSize = p.getSupportedPreviewSizes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // getSupportedVideoSizes exists from API 11 and returns null when video and preview
            // sizes cannot differ; setVideoSize then falls back to the preview list.
            supportedVideoSize = p.getSupportedVideoSizes();
        }
    }

    private boolean prepareMediaPlayer()
    {
        Logger.d(TAG, "prepareMediaPlayer");
        // The shared player is reset so the source of an earlier run is cleared.
        mediaPlayer = MediaItemSingleton.getInstance().getVideoPlayer();
        mediaPlayer.reset();
        try {
            // Up to API 15 the file is passed as an open descriptor. Closing the stream right
            // after setDataSource is permitted because the player holds its own reference.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                final FileInputStream fd = new FileInputStream(tempFile.getAbsolutePath());
                try {
                    mediaPlayer.setDataSource(fd.getFD());
                } finally {
                    fd.close();
                }
            }
            else {
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            }

            // Only the data source is set here; prepareAsync runs later, once the playback surface
            // exists.
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void releaseMediaPlayer()
    {
        Logger.d(TAG, "releaseMediaPlayer");
        // Undoes the maximum volume set in startMediaPlayer.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        if (playerTask != null) {
            playerTask.cancel(true);
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    private void showInitMediaPlayerFail() {
        Toast.makeText(mContext, R.string.play_video_fail, Toast.LENGTH_SHORT).show();
    }

    private void setVideoSize(MediaRecorder mediaRecorder)
    {
        List<Camera.Size> list;
        // The video size list is preferred; it is null below API 11 or when the camera reports no
        // separate video sizes.
        if (supportedVideoSize != null) {
            Logger.d(TAG, "setVideoSize, get video size list");
            list = supportedVideoSize;
        }
        else {
            Logger.d(TAG, "setVideoSize, get preview size list");
            list = supportedPreviewSize;
        }

        sortList(list);

        // Picks the largest size that is also a preview size. For example, with video sizes
        // 1920x1080, 1280x720 and 640x480 and preview sizes that include 1280x720 and 640x480, it
        // picks 1280x720. If nothing matches, no video size is set.
        Iterator<Camera.Size> itSize = list.iterator();
        while (itSize.hasNext()) {
            Camera.Size s = itSize.next();
            if (supportedPreviewSize.contains(s)) {
                mediaRecorder.setVideoSize(s.width, s.height);
                Logger.d(TAG, "setVideoSize Choose size: w= " + s.width + ", h= " + s.height);
                break;
            }
        }
    }

    private void sortList(List<Camera.Size> list)
    {
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Compares by pixel area, and the reverse then puts the largest size first. The
                // sort reorders the given list in place, which is the list kept from the camera
                // parameters.
                return lhs.width * lhs.height - rhs.width * rhs.height;
            }
        });
        Collections.reverse(list);
    }

    /**
     * Recording length in seconds; it is read once when the test starts.
     */
    abstract int getRecordTime();
}
