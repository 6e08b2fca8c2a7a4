/*
 * Runs a microphone check: once the test starts and no wired headset is detected, it counts down,
 * records a few seconds from the microphone into a temp 3GP file, then plays that file back in a
 * loop at maximum music volume and asks the user whether they heard it. Recording and playback are
 * prepared on AsyncTasks, while the countdown, error toasts and the pass/fail result go through UI
 * messages handled in doUpdateUI. A private STATE field ties these together: onPause and onResume
 * use it to stop and later redo the current step, and the headset receiver uses it to restart the
 * flow after an unplug. The recorder and player are shared instances from MediaItemSingleton and
 * are reset between uses, never released.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

public class MainMicRecordTest extends BaseTestCase {
    private static final String TAG = MainMicRecordTest.class.getSimpleName();

    /**
     * Matches the "state" extra of ACTION_HEADSET_PLUG, where 0 means the headset was unplugged.
     */
    private static final int STATUS_PLUGOUT = 0;

    /**
     * Default seconds before recording, used when extraJSON gives no usable "waitingTime".
     */
    private static final int COUNTDOWN_TIME = 3;
    /**
     * Sets the recorder's max duration (4 * 1000 = 4000 ms) and the on-screen recording timer,
     * which counts 4 down to 0.
     */
    private static final int RECORD_MAX_DURATION = 4;// seconds

    private static final int MSG_UPDATE_STATUS = 16;
    private static final int MSG_UPDATE_TIMER = 17;
    private static final int MSG_ERROR = 18;

    /**
     * Normal flow is INIT, READY (countdown), RECORDING, PLAYING, FINISH; onTestStop also ends in
     * FINISH. RECORDER_STOPPED and PLAYER_PAUSED are only entered from onPause so that onResume
     * knows what to redo.
     */
    private enum STATE {
        STATE_PREPARE, STATE_INIT, STATE_READY, STATE_RECORDING, STATE_RECORDER_STOPPED,
        STATE_PLAYING, STATE_PLAYER_PAUSED, STATE_FINISH,
    }

    /**
     * Starts as PREPARE so onResume does nothing until onTestStart has run initInstance and moved
     * to INIT.
     */
    private STATE state = STATE.STATE_PREPARE;

    private HeadsetIntentReceiver headsetIntentReceiver;
    private int countDownSeconds;
    /**
     * Seconds still to show on the timer; doUpdateUI decrements it once per MSG_UPDATE_TIMER tick.
     */
    private int mCountDown;

    private AudioManager audioManager;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    private MediaRecorderPrepareTask recordTask;
    private MediaPlayerPrepareTask playerTask;

    private TextView tvAction;
    private View viewRecord, viewPlayRecord;
    private View timerView;
    private TextView tvTimer;

    private File mRecAudioFile = null;
    /**
     * -1 means no volume has been saved yet, so onTestStop leaves the volume alone.
     */
    private int originalVolume = -1;

    public MainMicRecordTest(Context c) {
        super(c);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public int getNameId() {
        return R.string.main_microphone_record;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_record;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MAIN_MIC_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.mic_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_mainmicrecord;
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each active step is undone differently: a countdown falls back to INIT so onResume reruns
     * the headset check and a full countdown, a recording is reset so it restarts from scratch,
     * and playback is only paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // Dropping the pending tick first keeps a countdown from reaching doRecord while paused.
        removeMessage(MSG_UPDATE_TIMER);
        if (state == STATE.STATE_READY) {
            state = STATE.STATE_INIT;
            stopCountDownTimer();
        } else if (state == STATE.STATE_RECORDING) {
            stopMediaRecord();
        } else if (state == STATE.STATE_PLAYING) {
            pauseMediaPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        if (state == STATE.STATE_INIT) {
            checkHeadSetAndStartTest();
        } else if (state == STATE.STATE_RECORDER_STOPPED) {
            doRecord();
        } else if (state == STATE.STATE_PLAYER_PAUSED) {
            startMediaPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterHeadsetReceiver();
    }

    @Override
  protected void onTestStart() {
        Logger.d(TAG, "onTestStart");
        initInstance();
        checkHeadSetAndStartTest();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Restores the volume saved in prepareMediaPlayer before it was raised to maximum.
        if (originalVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        removeMessage(MSG_UPDATE_TIMER);
        releaseMediaRecorder();
        releaseMediaPlayer();
        // A stopped test stays stopped: neither onResume nor a headset unplug starts it again.
        state = STATE.STATE_FINISH;
        unregisterHeadsetReceiver();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        // A countdown of 3 shows 3, 2, 1, 0 one second apart; after 0 is shown mCountDown becomes
        // -1, the timer hides and, only in READY, recording starts. During RECORDING the same
        // ticks only update the label, because the recorder's max-duration event starts playback.
        switch (msg.what) {
            case MSG_UPDATE_TIMER:
                timerView.setVisibility(View.VISIBLE);
                tvTimer.setText(getString(state == STATE.STATE_READY ? R.string.mic_test_state1
                        : R.string.mic_test_state2)
                        + " " + String.valueOf(mCountDown));
                if (--mCountDown >= 0) {
                    Message timerMsg = prepareMessage(MSG_UPDATE_TIMER);
                    notifyUpdateUI(timerMsg, 1000);
                } else {
                    timerView.setVisibility(View.GONE);
                    if (state == STATE.STATE_READY) {
                        doRecord();
                    }
                }
                break;
            case MSG_UPDATE_STATUS:
                // A missing "pass" key counts as a failure.
                Bundle data = (Bundle) msg.obj;
                boolean status = data.getBoolean("pass", false);
                updateStatus(status);
                break;
            case MSG_ERROR:
                // msg.obj carries a boxed string resource id; an error always also fails the test.
                int stringResId = (Integer) msg.obj;
                showErrorToast(stringResId);
                updateStatus(false);
                break;
        }
    }

    /**
     * Must run before any other UI step, because the later methods use these views without null
     * checks; both status views stay disabled until a pass.
     */
    private void initInstance() {
        tvAction = (TextView) findViewById(R.id.tv_action);
        viewRecord = findViewById(R.id.view_record_status);
        viewPlayRecord = findViewById(R.id.view_play_record_status);
        timerView = (View) findViewById(R.id.layout_timer);
        tvTimer = (TextView) findViewById(R.id.tv_timer);
        viewRecord.setEnabled(false);
        viewPlayRecord.setEnabled(false);

        state = STATE.STATE_INIT;
    }

    private void checkHeadSetAndStartTest() {
        Logger.d(TAG, "checkHeadSetAndStartTest");
        // The guard makes repeated calls harmless, e.g. an unplug broadcast arriving after the
        // countdown has already begun.
        if (state != STATE.STATE_INIT) {
            return;
        }

        // With no headset the flow moves to READY and either counts down or records at once; with
        // a headset it warns and waits for an unplug broadcast.
        if (!audioManager.isWiredHeadsetOn()) {
            state = STATE.STATE_READY;
            setupWaitingTime();
            if (countDownSeconds > 0) {
                setupCountDownTimer(countDownSeconds);
            } else {
                doRecord();
            }
        } else {
            Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
            registerHeadsetReceiver();
        }
    }

    private void registerHeadsetReceiver() {
        // Registers at most once per test; onTestStop unregisters it.
        if (headsetIntentReceiver == null) {
            headsetIntentReceiver = new HeadsetIntentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            mActivity.registerReceiver(headsetIntentReceiver, filter);
        }
    }

    private void unregisterHeadsetReceiver() {
        // The null check lets onTestStop and onDestroy both call this, since unregistering a
        // receiver that is not registered throws.
        if (headsetIntentReceiver != null) {
            mActivity.unregisterReceiver(headsetIntentReceiver);
            headsetIntentReceiver = null;
        }
    }

    private class HeadsetIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // This local shadows the STATE field; a missing extra gives -1 and is ignored.
                int state = intent.getIntExtra("state", -1);
                if (state == STATUS_PLUGOUT) {
                    checkHeadSetAndStartTest();
                }
            }
        }
    }

    /**
     * If extraJSON exists but has no "waitingTime", countDownSeconds uses COUNTDOWN_TIME. A value
     * of 0 or less records at once without a countdown.
     */
    private void setupWaitingTime() {
        Logger.d(TAG, "setupWaitingTime");
        if (extraJSON != null) {
            try {
                if (extraJSON.has("waitingTime")) {
                    // A non-numeric value makes getInt throw, which falls back to COUNTDOWN_TIME
                    // below.
                    countDownSeconds = extraJSON.getInt("waitingTime");
                    Logger.d(TAG, "setupWaitingTime= " + countDownSeconds);
                } else {
                    countDownSeconds = COUNTDOWN_TIME;
                }
            } catch (JSONException e) {
                Logger.e(TAG, "setupWaitingTime error " + e);
                countDownSeconds = COUNTDOWN_TIME;
            }
        } else {
            countDownSeconds = COUNTDOWN_TIME;
        }
    }

    private void updateStatus(boolean status) {
        Logger.d(TAG, "updateStatus, status= " + status);
        // A failure leaves both status views disabled.
        if (status) {
            viewRecord.setEnabled(true);
            viewPlayRecord.setEnabled(true);
        }
        setTestResult(status);
    }

    /**
     * Runs on the recordTask background thread. reset clears whatever config the shared recorder
     * still holds, and the setters follow the order MediaRecorder requires (source, format,
     * encoder, file) before prepare. Any of the three caught exceptions makes it return false.
     */
    private boolean prepareMediaRecorder() {
        Logger.d(TAG, "prepareMediaRecorder");
        boolean result = true;
        try {
            mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");

            recorder = MediaItemSingleton.getInstance().getMediaRecorder();
            recorder.reset();
            recorder.setPreviewDisplay(null);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            recorder.setMaxDuration(RECORD_MAX_DURATION * 1000);

            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void doRecord() {
        Logger.d(TAG, "doRecord");
        tvAction.setText(mContext.getString(R.string.mic_action1));
        // A fresh task is created every time because an AsyncTask instance can execute only once;
        // this runs after the countdown, for a zero wait, and from onResume after
        // RECORDER_STOPPED.
        recordTask = new MediaRecorderPrepareTask();
        recordTask.execute(null, null, null);
    }

    private class MediaRecorderPrepareTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (prepareMediaRecorder()) {
                try {
                    // start() runs in the background too, and a RuntimeException from it counts as
                    // a failure, like a failed prepare.
                    startMediaRecord();
                    result = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(TAG, "onPostExecute");
            if (result) {
                // Set on the main thread only after a successful start. When the 4000 ms limit is
                // reached while the test is still TESTING, the recorder is reset and playback of
                // the file begins.
                recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what
                                && getTestState() == TEST_STATE.TESTING) {
                            releaseMediaRecorder();
                            doPlay();
                        }

                    }
                });
            } else {
                // Failure goes through MSG_ERROR, which shows a toast and fails the test.
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = R.string.media_recorder_fail;
                notifyUpdateUI(msg);
            }

        }

        @Override
        protected void onCancelled() {
            Logger.d(TAG, "task cancelled");
            // Only the current task resets the recorder, so an older cancelled task cannot reset
            // one that a newer task is using.
            if (recordTask == this) {
                releaseMediaRecorder();
            }
        }
    }

    private void startMediaRecord() {
        Logger.d(TAG, "startMediaRecord");
        // State is set before start() so a pause arriving during recording is treated as RECORDING
        // by onPause.
        state = STATE.STATE_RECORDING;
        recorder.start();
        setupCountDownTimer(RECORD_MAX_DURATION);
    }

    /**
     * Only reached from onPause; RECORDER_STOPPED tells onResume to call doRecord again.
     */
    private void stopMediaRecord() {
        Logger.d(TAG, "stopMediaRecord");
        if (recorder != null) {
            if (state == STATE.STATE_RECORDING) {
                state = STATE.STATE_RECORDER_STOPPED;
            }
            stopCountDownTimer();
            recorder.reset();
            recordTask.cancel(true);
        }
    }

    /**
     * Resets the shared recorder to idle so it can be configured again later.
     */
    private void releaseMediaRecorder() {
        if (recorder != null) {
            recorder.reset();
        }
    }

    /**
     * Saves the current music volume and then sets it to maximum so the looped clip is clearly
     * audible.
     */
    private boolean prepareMediaPlayer() {
        boolean result = false;
        Logger.d(TAG, "prepareMediaPlayer");

        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        player = MediaItemSingleton.getInstance().getMediaPlayer();
        try {
            player.reset();
            // On API 15 and below the file is passed by descriptor; the stream can be closed once
            // setDataSource returns.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FileInputStream fis = new FileInputStream(mRecAudioFile.getAbsolutePath());
                try {
                    player.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            } else {
                player.setDataSource(mRecAudioFile.getAbsolutePath());
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A synchronous prepare is fine here because this runs on the playerTask background
            // thread.
            player.prepare();
            result = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void doPlay() {
        // Enabling the record status view marks the recording step as done.
        viewRecord.setEnabled(true);
        tvAction.setText(mContext.getString(R.string.mic_action2));
        playerTask = new MediaPlayerPrepareTask();
        playerTask.execute(null, null, null);
    }

    private class MediaPlayerPrepareTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (prepareMediaPlayer()) {
                startMediaPlayer();
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The yes/no question appears only once playback has actually started.
                setConfirmLayout();
            } else {
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = R.string.media_player_fail;
                notifyUpdateUI(msg);
            }
        }

        @Override
        protected void onCancelled() {
            releaseMediaPlayer();
        }
    }

    private void startMediaPlayer() {
        if (player != null) {
            // Also used by onResume to continue after a pause; looping repeats the clip until the
            // test stops.
            state = STATE.STATE_PLAYING;
            player.start();
            player.setLooping(true);
        }
    }

    private void pauseMediaPlayer() {
        // The isPlaying check means only a player that was really playing moves to PLAYER_PAUSED.
        if (player != null && player.isPlaying()) {
            state = STATE.STATE_PLAYER_PAUSED;
            player.pause();
        }
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.reset();
        }
        if (playerTask != null) {
            playerTask.cancel(true);
        }

    }

    private void setupCountDownTimer(int sec) {
        // Removing any pending tick first ensures only one countdown runs; the first tick is sent
        // without delay.
        removeMessage(MSG_UPDATE_TIMER);
        mCountDown = sec;
        Message msg = prepareMessage(MSG_UPDATE_TIMER);
        notifyUpdateUI(msg);
    }

    private void stopCountDownTimer() {
        timerView.setVisibility(View.GONE);
        removeMessage(MSG_UPDATE_TIMER);
    }

    private void setConfirmLayout() {

        // One listener serves both buttons and tells them apart by view id; only the yes button
        // passes. Setting FINISH makes onPause and onResume skip the player, and the result is
        // posted after 500 ms.
        View.OnClickListener audioBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = STATE.STATE_FINISH;
                Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;
                Bundle b = new Bundle();
                if (v.getId() == R.id.btn_confirm_yes) {
                    viewPlayRecord.setEnabled(true);
                    b.putBoolean("pass", true);

                } else {
                    b.putBoolean("pass", false);
                }
                msg.obj = b;
                notifyUpdateUI(msg, 500);
            }
        };

        setConfirmLayout(mContext.getString(R.string.mic_question), audioBtnListener,
                audioBtnListener);
    }

    private void showErrorToast(int stringResId) {
        Toast.makeText(mContext, stringResId, Toast.LENGTH_SHORT).show();
    }
}
