/*
 * Tests the main microphone by recording and playing back. After a three-second countdown, up to
 * four seconds of microphone audio go into a temporary 3GP file. That file is then looped on the
 * music stream at maximum volume while the user is asked whether they heard it. mStatus (init,
 * record, play, finish) decides what each posted message does, and doUpdateUI handles all of them.
 * The recorder is prepared in an AsyncTask and the player in a separate thread; both post
 * MSG_ERROR on failure, which ends in updateStatus(false), and a pass also enables both status
 * views before the result is set.
 */
package com.quanonix.mobileinspector.mediatest;

import android.content.Context;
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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MainMicRecordTest extends BaseTestCase {
    private final static String TAG = MainMicRecordTest.class.getSimpleName();
    /**
     * Values for mStatus: only RECORD and PLAY_RECORD select an action in doUpdateUI, and the
     * countdown repeats only during INIT or RECORD.
     */
    private final static int STATUS_INIT = 0;
    private final static int STATUS_RECORD = 1;
    private final static int STATUS_PLAY_RECORD = 2;
    private final static int STATUS_FINISH = 3;
    /**
     * Also the start value of the recording countdown; 4 * 1000 = 4000 ms is passed to
     * setMaxDuration.
     */
    private final static int RECORD_MAX_DURATION = 4; //seconds
    /**
     * Matches the 3000 ms delay on the first MSG_DO_NEXT_ACTION, so the ready countdown reaches 0
     * as recording is launched.
     */
    private final static int READY_START_TIME = 3; //seconds
    /**
     * Codes for messages handled in doUpdateUI.
     */
    private final static int MSG_DO_NEXT_ACTION = 0x10;
    private final static int MSG_UPDATE_STATUS = 0x11;
    private final static int MSG_UPDATE_TIMER = 0x12;
    private final static int MSG_ERROR = 0x13;
    private View viewRecord, viewPlayRecord;
    private TextView tvAction, tvTimer;
    /**
     * mCountDown holds the next number the timer displays; it is reset by onTestStart and by the
     * recording task and decremented on every timer tick.
     */
    private int mStatus, mCountDown;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Temporary recording shared by the recorder, which writes it, and the player, which reads it.
     */
    private File mRecAudioFile = null;
    private MediaRecorderPrepareTask task;
    private View mLayout, mTimerView;
    /**
     * Set in play; currentVolume is -1 until playback saves the music volume, and onTestStop
     * restores only values of 0 or more.
     */
    AudioManager audioManager;
    int currentVolume = -1;

    /**
     * Prepares and starts recording in doInBackground; onPostExecute then either arms the
     * max-duration listener or fails the test.
     */
    class MediaRecorderPrepareTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (prepareMediaRecorder()) {
                // start is guarded: a RuntimeException posts MSG_ERROR, releases the recorder and
                // returns false, so onPostExecute fails the test.
                try {
                    mRecorder.start();
                } catch (RuntimeException e) {
                    notifyUpdateUI(MSG_ERROR);
                    Logger.e(TAG, "recording Error:RuntimeException");
                    releaseMediaRecorder();
                    return false;
                }

                // Resets the countdown to 4 for recording; because mRecorder is set, the timer
                // uses the second label.
                mCountDown = RECORD_MAX_DURATION;
                Message msg = prepareMessage(MSG_UPDATE_TIMER);
                notifyUpdateUI(msg);
                return true;
            } else {
                releaseMediaRecorder();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Logger.d(TAG, "onPostExecute");
            if (success) {
                // Attached only after a successful start. When the 4000 ms limit fires while the
                // test is still TESTING, it frees the recorder, switches to PLAY_RECORD and posts
                // MSG_DO_NEXT_ACTION, which starts playback.
                mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                                && getTestState() == TEST_STATE.TESTING) {
                            releaseMediaRecorder();
                            mStatus = STATUS_PLAY_RECORD;
                            notifyUpdateUI(MSG_DO_NEXT_ACTION);
                        }
                    }
                });
            } else {
                // Preparation or start failed, so the test fails.
                setTestResult(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Called when onTestStop cancels an unfinished task; releases any recorder it made.
            Logger.d(TAG, "task cancelled");
            releaseMediaRecorder();
        }
    }

    public MainMicRecordTest(Context context) {
        super(context);
    }

    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MAIN_MIC_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.mic_test_step1);
    }

    /**
     * Goes straight to STATUS_RECORD, queues the record action for 3000 ms later and starts the
     * ready countdown now, which shows 3, 2, 1, 0 with the first label while mRecorder is null.
     */
    protected void onTestStart() {
        mStatus = STATUS_INIT;
        mLayout = findViewById(R.id.layout_test);
        tvAction = (TextView) findViewById(R.id.tv_action);
        viewRecord = findViewById(R.id.view_record_status);
        viewPlayRecord = findViewById(R.id.view_play_record_status);
        mTimerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView) findViewById(R.id.tv_timer);

        viewRecord.setEnabled(false);
        viewPlayRecord.setEnabled(false);
        mStatus = STATUS_RECORD;

        Message msgRecord = new Message();
        msgRecord.what = MSG_DO_NEXT_ACTION;
        notifyUpdateUI(msgRecord, 3000);

        Message timerMsg = new Message();
        mCountDown = READY_START_TIME;
        timerMsg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(timerMsg);
    }

    protected void onTestStop() {
        // Puts the music volume back only if play recorded a previous level.
        if (audioManager != null && currentVolume >= 0){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        // Clears queued timer and action messages so nothing restarts recording or playback after
        // stop.
        removeMessage(MSG_UPDATE_TIMER);
        removeMessage(MSG_DO_NEXT_ACTION);
        if (mLayout != null)
            mLayout.setVisibility(View.GONE);

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        // cancel(true) on an unfinished task ends in onCancelled, which frees its recorder.
        if (task != null) {
            task.cancel(true);
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onTestStop();
    }

    /**
     * Used only for the headset check in onPrepare; play fetches its own AudioManager into
     * audioManager.
     */
    private AudioManager mAudioManager;

    @Override
    public void onCreate() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected boolean onPrepare() {
        // Continues only with no wired headset reported; otherwise it warns with a toast and
        // returns false.
        if (!mAudioManager.isWiredHeadsetOn()) {
            return true;
        } else {
            Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_UPDATE_TIMER:
                mTimerView.setVisibility(View.VISIBLE);
                // First label when no recorder exists (before recording and after release), second
                // while recording.
                int nResId = (mRecorder == null ? R.string.mic_test_state1 : R.string.mic_test_state2);
                tvTimer.setText(getString(nResId) + " " + String.valueOf(mCountDown));

                // Shows, then decrements; it schedules the next tick after 1000 ms only while
                // waiting or recording and the count is still 0 or more. Otherwise the timer view
                // is hidden, so from 4 it shows 4, 3, 2, 1, 0.
                --mCountDown;
                if ((mStatus == STATUS_INIT || mStatus == STATUS_RECORD) && mCountDown >= 0)
                    notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
                else
                    mTimerView.setVisibility(View.GONE);
                break;
            case MSG_DO_NEXT_ACTION:
                if (mStatus == STATUS_RECORD) {
                    record();
                } else if (mStatus == STATUS_PLAY_RECORD) {
                    // Recording is over: enable the record indicator and begin looped playback.
                    viewRecord.setEnabled(true);
                    play();
                }
                break;
            case MSG_UPDATE_STATUS:
                // The "pass" flag comes from the confirm listener's bundle and defaults to false.
                updateStatus(((Bundle) msg.obj).getBoolean("pass", false));
                break;
            case MSG_ERROR:
                updateStatus(false);
                break;
        }
    }

    /**
     * A pass enables both the record and playback views, while a fail leaves them unchanged; the
     * result is reported in both cases.
     */
    private void updateStatus(boolean pass) {
        if (pass) {
            viewRecord.setEnabled(true);
            viewPlayRecord.setEnabled(true);
        }
        setTestResult(pass);
    }

    private boolean prepareMediaRecorder() {
        // Ensures the cache directory exists and creates a unique tmp*.3gp file there. Any
        // exception posts MSG_ERROR and returns false, possibly leaving mRecorder set for the
        // caller to release.
        File cacheDir = new File(getCachePath());
        cacheDir.mkdirs();

        try {
            mRecAudioFile = File.createTempFile("tmp", ".3gp", cacheDir);
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            // The limit that triggers MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in the task's
            // listener.
            mRecorder.setMaxDuration(RECORD_MAX_DURATION * 1000);
            mRecorder.prepare();
            // Logged only once prepare has succeeded.
            Logger.d(TAG, "recording to " + mRecAudioFile);
            return true;
        } catch (IllegalStateException e) {
            notifyUpdateUI(MSG_ERROR);
            Logger.e(TAG, "recording Error:IllegalStateException");
        } catch (IOException e) {
            notifyUpdateUI(MSG_ERROR);
            Logger.e(TAG, "recording Error:IOException");
        } catch (Exception e) {
            notifyUpdateUI(MSG_ERROR);
            Logger.e(TAG, "recording Error:Exception");
        }
        return false;
    }

    private void record() {
        mStatus = STATUS_RECORD;
        tvAction.setText(mContext.getString(R.string.mic_action1));

        // The task is stored so onTestStop can cancel it.
        task = new MediaRecorderPrepareTask();
        task.execute((Void) null, null, null);
    }

    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            // The field is set to null because the timer label and onTestStop rely on that check.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Puts up the yes/no question immediately, then loads and starts the recording on a new
     * thread.
     */
    private void play() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        tvAction.setText(mContext.getString(R.string.mic_action2));
        setConfirmLayout();
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        // The thread keeps using this player object even if onTestStop later sets mPlayer to null.
        final MediaPlayer player = mPlayer;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // API 15 and below get a file descriptor from a FileInputStream that is closed
                    // once setDataSource returns; newer versions use the path.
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
                    // Playback uses the music stream; its volume is saved for onTestStop before
                    // being set to the maximum.
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    player.prepare();
                    player.start();
                    // Loops until the user answers or the test stops.
                    player.setLooping(true);
                } catch (IllegalArgumentException e) {
                    notifyUpdateUI(MSG_ERROR);
                    Logger.e(TAG, "playing record Error:IllegalArgumentException");
                } catch (SecurityException e) {
                    notifyUpdateUI(MSG_ERROR);
                    Logger.e(TAG, "playing record Error:SecurityException");
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    notifyUpdateUI(MSG_ERROR);
                    Logger.e(TAG, "playing record Error:IllegalStateException");
                    e.printStackTrace();
                } catch (IOException e) {
                    notifyUpdateUI(MSG_ERROR);
                    Logger.e(TAG, "playing record Error:IOException");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setConfirmLayout() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both buttons, and only btn_confirm_yes passes. STATUS_FINISH
                // stops any further countdown ticks, and the verdict is posted 500 ms later as
                // MSG_UPDATE_STATUS.
                mStatus = STATUS_FINISH;
                Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;
                Bundle bundle = new Bundle();
                if (view.getId() == R.id.btn_confirm_yes) {
                    viewPlayRecord.setEnabled(true);
                    bundle.putBoolean("pass", true);
                } else {
                    bundle.putBoolean("pass", false);
                }
                msg.obj = bundle;
                notifyUpdateUI(msg, 500);
            }
        };
        setConfirmLayout(mContext.getString(R.string.mic_question), onClickListener, onClickListener);
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_record;
    }

    @Override
    public int getNameId() {
        return R.string.main_microphone_record;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_mainmicrecord;
    }
}
