/*
 * Runs a record-then-play microphone test. It requires no wired headset, shows a three-second
 * countdown, records up to four seconds from the main microphone into a temporary 3GP file, then
 * loops the file on the voice-call stream at maximum volume and asks the user to confirm. The
 * recorder and player are prepared in AsyncTasks. The recorder's max-duration callback hands
 * control to playback, and a successful playback start shows the confirm question. The STATE field
 * records progress, so onPause and onResume can stop or restart the countdown, recording or
 * playback. onTestStop restores the saved volume, resets both media objects and marks the test
 * finished.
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

public class MainMicLoopbackTest2 extends BaseTestCase {

    /**
     * A log tag for debugging purpose.
     */
    private static final String TAG = MainMicLoopbackTest2.class.getSimpleName();

    /**
     * PREPARE_TIME_SEC starts the countdown before recording. RECORD_TIME_SEC is only the
     * on-screen count during recording; the recording itself is limited by setMaxDuration(4000).
     */
    private static final int PREPARE_TIME_SEC = 3;
    private static final int RECORD_TIME_SEC = 4;

    // ===========================================================
    // MessageId & status
    // ===========================================================

    private static final int MSG_UPDATE_STATUS = 16;
    private static final int MSG_UPDATE_TIMER = 17;
    private static final int MSG_ERROR = 18;

    /**
     * The value of the ACTION_HEADSET_PLUG "state" extra that means the headset was unplugged.
     */
    private static final int STATUS_PLUGOUT = 0;


    /**
     * Normal path: INIT, READY (no headset), RECORDING, PLAYING, FINISH. RECORDER_STOPPED and
     * PLAYER_PAUSED are entered only from onPause, so onResume knows what to restart.
     */
    private enum STATE {
        STATE_INIT,
        STATE_READY,
        STATE_RECORDING,
        STATE_RECORDER_STOPPED,
        STATE_PLAYING,
        STATE_PLAYER_PAUSED,
        STATE_FINISH,
    }

    /**
     * Written on the UI thread, and by startMediaRecorder inside the recorder task's background
     * work.
     */
    private STATE state = STATE.STATE_INIT;

    // ===========================================================
    // Views
    // ===========================================================
    private TextView tvAction;

    private View timerView;
    private TextView tvTimer;

    /*
     * The delayed execution time count for the test.
     */
    private int mCountDown;

    /**
     * The original volume level for resuming it later when the test is
     * finished.
     */
    private int originalVolume = -1;

    /**
     * Status indicators. Both start disabled; viewRecord is enabled when playback starts and
     * viewPlayRecord when the user answers yes.
     */
    private View viewRecord;
    private View viewPlayRecord;

    /**
     * Taken from MediaItemSingleton, which is why they are reset rather than released here.
     */
    private MediaPlayer player;
    private MediaRecorder recorder;
    private AudioManager audioManager;

    // ===========================================================
    // Listeners and threads
    // ===========================================================
    private HeadsetIntentReceiver headsetIntentReceiver;
    /**
     * Kept so the running preparation can be cancelled when the test stops or pauses.
     */
    private MediaRecorderPrepareTask mediaRecorderPrepareTask;
    private MediaPlayerPrepareTask playerTask;

    public MainMicLoopbackTest2(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public int getNameId() {
        return R.string.main_microphone_loopback;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_record;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MAIN_MIC_LOOPBACK_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.mic_loopback_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_mainmicloopback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Pausing during the countdown cancels it. Pausing during recording discards the recording.
     * Pausing during playback pauses the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        if (state == STATE.STATE_READY) {
            stopCountDownTimer();
        } else if (state == STATE.STATE_RECORDING) {
            stopMediaRecorder();
        } else if (state == STATE.STATE_PLAYING) {
            pauseMediaPlayer();
        }
    }

    /**
     * READY restarts the headset check and the full countdown. RECORDER_STOPPED records again from
     * the start into a new temp file. PLAYER_PAUSED continues playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        if (state == STATE.STATE_READY) {
            checkHeadSetAndStartTest();
        } else if (state == STATE.STATE_RECORDER_STOPPED) {
            doRecord();
        } else if (state == STATE.STATE_PLAYER_PAUSED) {
            resumeMediaPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        unregisterHeadsetReceiver();
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");
        state = STATE.STATE_INIT;
        initInstance();
        // With a headset connected this only shows a toast and waits for the unplug broadcast;
        // state stays STATE_INIT.
        checkHeadSetAndStartTest();
    }

    @Override
    protected void onTestStop() {
        Logger.d(TAG, "onTestStop");
        super.onTestStop();
        removeMessage(MSG_UPDATE_TIMER);
        // Still -1 unless prepareMediaPlayer saved the volume, so the volume is restored only
        // after it was changed.
        if (originalVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    originalVolume, 0);
        }
        stopMediaRecorder();
        releaseMediaPlayer();
        // A stopped test stays stopped: neither onResume nor a headset unplug starts it again.
        state = STATE.STATE_FINISH;
        unregisterHeadsetReceiver();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        Message message;
        boolean pass;
        int resId;
        switch (msg.what) {
            case MSG_UPDATE_TIMER:
                // The label tells the preparation countdown apart from the recording countdown.
                if(state == STATE.STATE_READY){
                    resId = R.string.mic_test_state1;
                } else{
                    resId = R.string.mic_test_state2;
                }
                tvTimer.setText(getString(resId)+ " " +String.valueOf(mCountDown));
                if(timerView.getVisibility() == View.GONE) {
                    timerView.setVisibility(View.VISIBLE);
                }
                mCountDown--;
                // Trace from 3: ticks show 3, 2, 1, 0, then mCountDown becomes -1 and the timer
                // hides. Only a READY countdown starts recording; a recording countdown just
                // hides, because playback is started by the recorder's info callback.
                if (mCountDown >= 0) {
                    message = prepareMessage(MSG_UPDATE_TIMER);
                    notifyUpdateUI(message, 1000L);
                } else {
                    timerView.setVisibility(View.GONE);
                    if(state == STATE.STATE_READY){
                        doRecord();
                    }
                }
                break;

            case MSG_UPDATE_STATUS:
                pass = ((Bundle)msg.obj).getBoolean("pass", false);
                setTestResult(pass);
                break;

            case MSG_ERROR:
                // For MSG_ERROR, msg.obj holds the string resource id of the error text.
                showErrorToast((Integer)msg.obj);
                setTestResult(false);
                break;

            default:
                break;
        }
    }

    private void initInstance() {
        Logger.d(TAG, "initInstance");
        tvAction =(TextView)findViewById(R.id.tv_action);
        timerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView)findViewById(R.id.tv_timer);
        viewRecord = findViewById(R.id.view_record_status);
        viewPlayRecord = findViewById(R.id.view_play_status);
        viewRecord.setEnabled(false);
        viewPlayRecord.setEnabled(false);
    }


    /**
     * On success the state moves to READY and the countdown starts. Otherwise the headset receiver
     * is registered, so unplugging calls this method again.
     */
    private void checkHeadSetAndStartTest() {
        if (!audioManager.isWiredHeadsetOn()) {
            state = STATE.STATE_READY;
            startCountDownTimer(PREPARE_TIME_SEC);
        } else {
            Toast.makeText(mContext,R.string.headset_warning1,Toast.LENGTH_SHORT).show();
            registerHeadsetReceiver();
            return;
        }
    }

    private void startCountDownTimer(int preSecs) {
        // Drops any pending tick first, so a restarted countdown never runs alongside an older
        // one.
        removeMessage(MSG_UPDATE_TIMER);

        Message msg = new Message();
        mCountDown = preSecs;
        msg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(msg);
    }

    private void registerHeadsetReceiver() {
        // Registered at most once; it is unregistered in onTestStop and onDestroy.
        if (headsetIntentReceiver == null) {
            headsetIntentReceiver = new HeadsetIntentReceiver();
            final IntentFilter headsetIntentFilter = new IntentFilter();
            headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mActivity.registerReceiver(headsetIntentReceiver, headsetIntentFilter);
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetIntentReceiver != null) {
            mActivity.unregisterReceiver(headsetIntentReceiver);
            headsetIntentReceiver = null;
        }
    }

    private void doRecord() {
        Logger.d(TAG, "record");
        tvAction.setText(mContext.getString(R.string.mic_loopback_action1));
        mediaRecorderPrepareTask = new MediaRecorderPrepareTask();
        mediaRecorderPrepareTask.execute(null, null, null);
    }

    private File mRecAudioFile = null;

    /**
     * Configures the shared recorder in the order MediaRecorder requires: audio source, output
     * format, encoder, output file, then prepare. It returns false if any of the three caught
     * exceptions occurs.
     */
    private boolean prepareMediaRecorder() {
        boolean rc = true;
        try {
            mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");
            recorder = MediaItemSingleton.getInstance().getMediaRecorder();
            // Clears any configuration left from an earlier use of the shared instance.
            recorder.reset();
            recorder.setPreviewDisplay(null);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            // After 4000 ms the recorder reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which
            // the listener set in onPostExecute uses to start playback.
            recorder.setMaxDuration(4000);
            recorder.prepare();
        } catch (IOException e) {
            rc = false;
            e.getStackTrace();
        } catch (IllegalStateException e) {
            rc = false;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            rc = false;
            e.printStackTrace();
        }
        return rc;
    }

    private void startMediaRecorder() {
        Logger.d(TAG, "startMediaRecorder");
        // Set before start() so that an onPause arriving during recording finds STATE_RECORDING.
        state = STATE.STATE_RECORDING;
        recorder.start();
        startCountDownTimer(RECORD_TIME_SEC);
    }

    private void stopMediaRecorder() {
        Logger.d(TAG, "stopMediaRecorder");
        // Only a recording in progress moves to RECORDER_STOPPED, which makes onResume record
        // again. onTestStop then overwrites the state with FINISH.
        if (state == STATE.STATE_RECORDING) {
            state = STATE.STATE_RECORDER_STOPPED;
        }
        stopCountDownTimer();
        releaseMediaRecorder();
    }

    /**
     * Resets the shared recorder rather than releasing it, and cancels any preparation task still
     * running.
     */
    private void releaseMediaRecorder() {
        if (recorder != null) {
            recorder.reset();
        }
        if (mediaRecorderPrepareTask != null) {
            mediaRecorderPrepareTask.cancel(true);
        }
    }

    /**
     * Saves the current voice-call volume into originalVolume before raising it to the stream
     * maximum; onTestStop restores it. Returns true only when the player prepared without a caught
     * exception.
     */
    private boolean prepareMediaPlayer() {
        boolean rc = false;
        originalVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                0);

        player = MediaItemSingleton.getInstance().getMediaPlayer();
        try {
            player.reset();
            // On API 15 and lower the file is passed as a descriptor. The descriptor may be closed
            // once setDataSource returns, so finally closes it at once. Newer versions pass the
            // path.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FileInputStream fis = new FileInputStream(
                        mRecAudioFile.getAbsolutePath());
                try {
                    player.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            } else {
                player.setDataSource(mRecAudioFile.getAbsolutePath());
            }
            // Set before prepare so playback goes to the voice-call stream whose volume was just
            // raised.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.prepare();
            rc = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Marks the start of playback, enables viewRecord, and prepares the player off the UI thread.
     */
    private void doPlay() {
        Logger.d(TAG, "play");
        state = STATE.STATE_PLAYING;
        viewRecord.setEnabled(true);
        tvAction.setText(mContext.getString(R.string.mic_loopback_action2));
        playerTask = new MediaPlayerPrepareTask();
        playerTask.execute(null, null, null);
    }

    /**
     * Changes state only when the player is actually playing, so onResume resumes only real
     * playback.
     */
    private void pauseMediaPlayer() {
        Logger.d(TAG, "pauseMediaPlayer");
        if (player != null && player.isPlaying()) {
            state = STATE.STATE_PLAYER_PAUSED;
            player.pause();
        }
    }

    private void resumeMediaPlayer() {
        Logger.d(TAG, "resumeMediaPlayer");
        if (player != null ) {
        	state = STATE.STATE_PLAYING;
            player.start();
        }
    }

    /**
     * Resets the shared player rather than releasing it, and cancels any pending preparation.
     */
    private void releaseMediaPlayer() {
        if (player != null) {
            player.reset();
        }
        if (playerTask != null) {
            playerTask.cancel(true);
        }
    }

    private void stopCountDownTimer() {
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
        removeMessage(MSG_UPDATE_TIMER);
    }

    /**
     * Both buttons share one listener. The state becomes FINISH, a yes also enables
     * viewPlayRecord, and the result is posted 500 ms later.
     */
    private void setConfirmLayout(){

        android.view.View.OnClickListener audioBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	state = STATE.STATE_FINISH;

                Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;
                Bundle b = new Bundle();


                if (v.getId() == R.id.btn_confirm_yes){
                    viewPlayRecord.setEnabled(true);
                    b.putBoolean("pass", true);
                }else {
                    b.putBoolean("pass", false);
                }
                msg.obj = b;
                notifyUpdateUI(msg, 500L);
            }
        };

        setConfirmLayout(mContext.getString(R.string.mic_loopback_question),
                audioBtnListener, audioBtnListener);
    }

    private void showErrorToast(int msgId) {
        Toast.makeText(mContext, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Waits for the headset to be unplugged, then re-runs the headset check, which starts the
     * countdown.
     */
    private class HeadsetIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (paramIntent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra yields -1, which is not the unplugged value and is ignored.
                final int what = paramIntent.getIntExtra("state", -1);
                if (what == STATUS_PLUGOUT) {
                    checkHeadSetAndStartTest();
                }
            }
        }
    }

    /**
     * Prepares and starts the recorder in the background. onPostExecute then either installs the
     * max-duration listener or posts MSG_ERROR.
     */
    private class MediaRecorderPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bResult = prepareMediaRecorder();
            if (bResult) {
                try {
                    startMediaRecorder();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    bResult = false;
                }
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(TAG, "onPostExecute, result");
            Message msg;
            if (result) {
                // When the 4000 ms limit is reached, the recorder has stopped writing. The
                // listener resets it and starts playback of the finished file.
                recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            releaseMediaRecorder();
                            doPlay();
                        }
                    }
                });
            } else {
                msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = R.string.media_recorder_fail;
                notifyUpdateUI(msg);
            }
        }

        @Override
        protected void onCancelled() {
            // Only the current task resets the recorder, so a stale cancelled task cannot reset a
            // recorder now used by a newer one.
            if (mediaRecorderPrepareTask == this) {
                releaseMediaRecorder();
            }
        }
    }

    /**
     * Prepares the player in the background, starts it looping, and shows the confirm question on
     * success.
     */
    private class MediaPlayerPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean rc = prepareMediaPlayer();
            if (rc) {
                player.start();
                player.setLooping(true);
            }
            return rc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Message msg;
            if (result) {
                setConfirmLayout();
            } else {
                msg = new Message();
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
}
