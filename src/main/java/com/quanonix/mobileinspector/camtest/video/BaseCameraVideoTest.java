/*
 * Record-and-review video test. Once the camera surface exists, a 3-second countdown runs and
 * recording then starts with a 5-second on-screen counter. When the handler delivers the recorded
 * file, the preview gives way to looping playback of it with a yes/no prompt. One MSG_UPDATE_TIMER
 * message, reposted each second, drives both counters, and mStatus (INIT, PREPARE, RECORDING,
 * PLAYING) tells doUpdateUI, onResume and onPause which phase is running.
 */
package com.quanonix.mobileinspector.camtest.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.camtest.BaseCameraTest;
import com.quanonix.mobileinspector.camtest.RecordingCallback;
import com.quanonix.mobileinspector.camtest.initCameraCallback;

import java.io.File;
import java.io.FileInputStream;

public abstract class BaseCameraVideoTest extends BaseCameraTest implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnPreparedListener {
    private static final String TAG = BaseCameraVideoTest.class.getSimpleName();
    /**
     * Prompt string id shown with the playback; subclasses set it in onCreate and confirmView
     * reads it.
     */
    protected int mConfirmID = -1;
    private final static int MSG_UPDATE_TIMER = 0x01;
    /**
     * Seconds left on the current counter. It drops by one per timer message and is reset by
     * initTimer, initRecordTimer and onResume.
     */
    private int mCountDown;
    protected enum CameraStatus {INIT, PREPARE, RECORDING, PLAYING}
    private SurfaceHolder sfHolder;
    private MediaPlayer mediaPlayer;
    private File mFile = null;
    private CameraStatus mStatus = CameraStatus.INIT;
    private final int PREPARE_TIME_SECOND = 3;
    private final int RECORD_TIME_SECOND = 5;

    public BaseCameraVideoTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI() {
        actionLayout.setVisibility(View.VISIBLE);
        tvAction.setVisibility(View.GONE);
        tvCountdown.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        removeMessage(MSG_UPDATE_TIMER);
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        // A pause during the countdown or the recording restarts camera setup. initCamera sets the
        // status back to PREPARE, so an interrupted recording begins again with a fresh 3-second
        // countdown.
        if (mStatus == CameraStatus.PREPARE || mStatus == CameraStatus.RECORDING) {
            mCountDown = PREPARE_TIME_SECOND;
            initCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // Only a recording in progress is paused in the handler. Removing the pending timer
        // message keeps the counter from advancing while paused.
        if (mStatus == CameraStatus.RECORDING && mHandler != null) {
            mHandler.onPauseRecording();
        }
        removeMessage(MSG_UPDATE_TIMER);
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        // The recorded clip is deleted with the test; the player is stopped and released only if
        // playback was set up.
        if (mFile != null)
            mFile.delete();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_UPDATE_TIMER:
                // Starting from 3, the counter shows 2, 1 and 0 a second apart, then reaches -1
                // and, still in PREPARE, starts recording. In RECORDING it shows 5 down to 0 and
                // then stops reposting. Playback waits for startRecord's callback.
                mCountDown--;
                if (mCountDown >= 0) {
                    updateCounter();
                    updateTimer();
                } else {
                    if (mStatus == CameraStatus.PREPARE)
                        startRecording();
                }
                break;

        }
    }

    @Override
    protected void initCamera() {
        mStatus = CameraStatus.PREPARE;
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated() {
                initTimer();
            }
        });
    }

    /**
     * Shows 3 and schedules the first tick one second later.
     */
    private void initTimer() {
        mCountDown = PREPARE_TIME_SECOND;
        tvAction.setVisibility(View.GONE);
        updateCounter();
        updateTimer();
    }

    private void updateTimer() {
        notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
    }

    private void recordingView() {
        mStatus = CameraStatus.RECORDING;
        tvAction.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.camera_video_act3);
        initRecordTimer();
    }

    private void initRecordTimer() {
        mCountDown = RECORD_TIME_SECOND;
        updateCounter();
        updateTimer();
    }

    private void confirmView() {
        mSurfaceV.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        twoButtonLayout.setVisibility(View.VISIBLE);
        sfHolder = videoView.getHolder();
        sfHolder.addCallback(this);
        // Old platform levels need push buffers set for video playback; later levels set the type
        // themselves.
        if (Build.VERSION.SDK_INT <= 11) {
            sfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        setConfirmLayout(getString(mConfirmID), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setTestResult(false);
            }
        });

        initMediaPlayer();
    }

    /**
     * Sets the status to PLAYING and loads the recorded file into a new looping player; a failure
     * here fails the test at once. Preparing and starting follow in surfaceCreated and onPrepared.
     */
    private void initMediaPlayer() {
        Logger.d(TAG, "initMediaPlayer");
        mStatus = CameraStatus.PLAYING;
        mediaPlayer = new MediaPlayer();
        try {
            if (Build.VERSION.SDK_INT <= 15) {
                // On these levels the player takes a file descriptor. The stream is closed in
                // finally, since the player no longer needs it once setDataSource returns.
                FileInputStream fis = new FileInputStream(mFile.getAbsolutePath());
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            } else {
                mediaPlayer.setDataSource(mFile.getAbsolutePath());
            }
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setLooping(true);

        } catch (Exception e) {
            e.printStackTrace();
            setTestResult(false);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        mediaPlayer.setDisplay(holder);
        try {
            // prepare runs synchronously after the display is attached; a failure is only logged.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, "surfaceChanged");
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setOnPreparedListener(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.d(TAG, "onPrepared");
        // Starts playback only when it is not already playing.
        if (!mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The display takes the video's size only while playback is running.
        if (mediaPlayer.isPlaying()) {
            sfHolder.setFixedSize(width, height);
        }
    }

    private void updateCounter() {
        tvCountdown.setText(String.valueOf(mCountDown));
    }

    private void setVideoPath(File path) {
        mFile = path;
    }

    private void startRecording() {
        // With no handler nothing happens and the countdown just ends. Otherwise the counter
        // switches to recording first, and the file from the callback leads straight to the
        // playback screen.
        if (mHandler != null) {
            recordingView();
            mHandler.startRecord(new RecordingCallback() {
                @Override
                public void onVideoRecorded(File video) {
                    setVideoPath(video);
                    confirmView();
                }
            });
        }
    }
}
