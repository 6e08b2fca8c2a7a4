/*
 * Loops the main microphone straight into an AudioTrack on the voice-call stream until the user
 * presses a confirm button, and records the answer as the result. After a countdown, setup runs as
 * a chain of messages through doUpdateUI: MSG_INIT_AUDIO_RECORD, then MSG_INIT_AUDIO_TRACK, then
 * MSG_START_LOOPBACK, and a failed step ends the test as failed. A Loopback thread copies recorded
 * PCM into the track while the volatile bTesting flag, shared with the UI side, stays true.
 * onTestStop clears the flag, drops pending setup and timer messages, and releases both audio
 * objects.
 */
package com.quanonix.mobileinspector.mediatest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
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

public class MainMicLoopbackTest extends BaseTestCase {
    private static final String TAG = MainMicLoopbackTest.class.getSimpleName();

    /**
     * Codes handled in doUpdateUI; the first three are sent one after another as each setup step
     * succeeds.
     */
    private static final int MSG_INIT_AUDIO_RECORD = 16;
    private static final int MSG_INIT_AUDIO_TRACK = 17;
    private static final int MSG_START_LOOPBACK = 18;
    private static final int MSG_UPDATE_STATUS = 19;
    private static final int MSG_UPDATE_TIMER = 20;
    private static final int MSG_ERROR = 21;
    /**
     * The record setup is sent with a delay of READY_START_TIME * 1000 (3000) and the timer
     * reposts itself every 1000, so the countdown and the delay cover the same span.
     */
    private static final int READY_START_TIME = 3;

    /**
     * The countdown keeps ticking only while mStatus is STATUS_INIT; a confirm press moves it to
     * STATUS_FINISH.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_FINISH = 2;

    private AudioManager mAudioManager;

    private int mStatus = 0;

    private AudioTrack mAudioTrack;
    private AudioRecord mAudioRecord;
    /**
     * Written on the UI side and read by the Loopback thread on every pass, hence volatile.
     */
    private volatile boolean bTesting = false;

    private View mLayout;
    private TextView tvAction;
    private View mTimerView;
    private TextView tvTimer;

    /**
     * Filled in by the init methods; the record size also sets the thread's read buffer and chunk
     * length.
     */
    private int mMinRecBufferSize = 0;
    private int mMinTrackBufferSize = 0;
    private static final int SAMPLE_RATE_IN_HZ = 44100;
    private int mCountDown;

    private static final int ENCODING_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;


    public MainMicLoopbackTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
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
    protected void onTestStart() {
        // Reset so a rerun's countdown ticks again after an earlier confirm left STATUS_FINISH.
        mStatus = STATUS_INIT;

        mLayout = findViewById(R.id.layout_test);
        tvAction = (TextView) findViewById(R.id.tv_action);

        //timer
        mTimerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView)findViewById(R.id.tv_timer);

        // start test
        Message msg = new Message();
        msg.what = MSG_INIT_AUDIO_RECORD;
        notifyUpdateUI(msg, READY_START_TIME * 1000);

        Message timerMsg = new Message();
        mCountDown = READY_START_TIME;
        timerMsg.what = MSG_UPDATE_TIMER;
        // Sent without delay so the first number shows at once; each tick then schedules the next.
        notifyUpdateUI(timerMsg);
    }

    @Override
    protected void onTestStop()
    {
        bTesting = false;
        // Pending countdown and setup messages are dropped so they can't fire after the
        // test has stopped.
        removeMessage(MSG_UPDATE_TIMER);
        removeMessage(MSG_INIT_AUDIO_RECORD);
        removeMessage(MSG_INIT_AUDIO_TRACK);
        removeMessage(MSG_START_LOOPBACK);
        if(mLayout != null)
            mLayout.setVisibility(View.GONE);

        // The Loopback thread holds its own final copies of both objects, so nulling these fields
        // does not reach it; clearing bTesting above is what ends its loop.
        if(mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if(mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        super.onTestStop();
    }

    @Override
    public void onCreate() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected boolean onPrepare() {
        if (mAudioManager.isWiredHeadsetOn()) {
            Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch(msg.what)
        {
            case MSG_INIT_AUDIO_RECORD:
                initAudioRecord();
                break;
            case MSG_INIT_AUDIO_TRACK:
                initAudioTrack();
                break;
            case MSG_START_LOOPBACK:
                // bTesting has to be true before the thread starts, or its loop would exit at
                // once.
                bTesting = true;
                tvAction.setText(R.string.mic_loopback_action1);
                setConfirmLayout();
                new Loopback().start();
                break;
            case MSG_UPDATE_TIMER:
                mTimerView.setVisibility(View.VISIBLE);
                tvTimer.setText(String.valueOf(mCountDown));
                mCountDown --;

                // Starting at 3, the ticks show 3, 2 and 1. On the fourth tick the text becomes 0,
                // but mCountDown drops to -1 and the view is hidden in the same pass. A confirm
                // press also hides the timer on the next tick.
                if (mStatus != STATUS_INIT || mCountDown < 0)
                    mTimerView.setVisibility(View.GONE);
                else
                    notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
                break;
            case MSG_UPDATE_STATUS:
                Bundle data = (Bundle)msg.obj;
                // A bundle without the "pass" key counts as a fail.
                updateStatus(data.getBoolean("pass", false));
                break;
            case MSG_ERROR:
                updateStatus(false);
                break;
        }
    }

    private void updateStatus(boolean pass) {
        setTestResult(pass);
    }

    private void initAudioRecord()
    {
        // Minimum size for 44100 Hz mono 16-bit input; on failure the call returns a negative
        // error code, which the constructor rejects.
        mMinRecBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, ENCODING_AUDIO_FORMAT);
        Message msg;
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO,
                    ENCODING_AUDIO_FORMAT,
                    mMinRecBufferSize);
        } catch (IllegalArgumentException e) {
            updateStatus(false);
            Logger.e(TAG, "Create AudioRecord error: " + e);
        } finally {
            // An initialized recorder moves on to the track step; an uninitialized one, or a
            // constructor that threw, ends the test as failed.
            if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                msg = new Message();
                msg.what = MSG_INIT_AUDIO_TRACK;
                notifyUpdateUI(msg);
            } else {
                updateStatus(false);
                Logger.e(TAG, "Create AudioRecord error: STATE_UNINITIALIZED");
            }
        }
    }

    private void initAudioTrack() {
        mMinTrackBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_OUT_MONO,
                ENCODING_AUDIO_FORMAT);
        try {
            // Output goes to the voice-call stream rather than the music stream.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_OUT_MONO,
                    ENCODING_AUDIO_FORMAT,
                    mMinTrackBufferSize,
                    AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            updateStatus(false);
            Logger.e(TAG, "Create AudioTrack error: " + e);
        } finally {
            // A null track after a thrown constructor maps to uninitialized, so both failures
            // share the else branch.
            int state = mAudioTrack != null ? mAudioTrack.getState() : AudioTrack.STATE_UNINITIALIZED;
            if (state == AudioTrack.STATE_INITIALIZED) {
                // AudioTrack.setVolume exists from API 21; older releases set the left and right
                // channels separately instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mAudioTrack.setVolume(AudioTrack.getMaxVolume());
                } else {
                    mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                }

                notifyUpdateUI(MSG_START_LOOPBACK);
            }
            else {
                updateStatus(false);
                Logger.e(TAG, "Create AudioTrack error: state error= " + state);
            }
        }
    }

    private void setConfirmLayout() {
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STATUS_FINISH stops further countdown ticks, and clearing bTesting ends the copy
                // loop before the result is posted.
                mStatus = STATUS_FINISH;

                final Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;

                Bundle bundle = new Bundle();
                bTesting = false;

                //check result when confirm yes is clicked.
                if (v.getId() == R.id.btn_confirm_yes)
                    bundle.putBoolean("pass", true);
                else
                    bundle.putBoolean("pass", false);

                msg.obj = bundle;
                notifyUpdateUI(msg);
            }
        };

        setConfirmLayout(mContext.getString(R.string.mic_loopback_question),
                confirmListener,
                confirmListener);
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_record;
    }

    @Override
    public int getNameId() {
        return R.string.main_microphone_loopback;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_mainmicloopback;
    }

    class Loopback extends Thread {
        /**
         * Captured when the thread object is constructed, so later changes to the outer fields do
         * not affect the running loop.
         */
        private final AudioRecord mRecord = mAudioRecord;
        private final AudioTrack mTrack = mAudioTrack;

        @Override
        public void run() {
            try {
                byte[] buf = null;
                byte by[] = null;
                int num = 0;
                Logger.d(TAG, "startLoopback");
                buf = new byte[mMinRecBufferSize];

                mRecord.startRecording();
                mTrack.play();

                while (bTesting) {
                    // 0 is AudioTrack.STATE_UNINITIALIZED and 1 is PLAYSTATE_STOPPED; in either
                    // case the loop goes back to recheck bTesting without reading.
                    if (mTrack == null || mTrack.getState() == 0)
                        continue;

                    if (mTrack.getPlayState() == 1)
                        continue;

                    // read blocks until data arrives; a return of 0 or a negative error code ends
                    // the loop.
                    num = mRecord.read(buf, 0, mMinRecBufferSize);
                    if (num<= 0)
                        break;
                    try {
                        by = new byte[num];
                        // Only the bytes actually read are copied and written, so a short read
                        // never plays stale data from the end of buf.
                        System.arraycopy(buf, 0, by, 0, num);
                        mTrack.write(by, 0, num);
                    } catch (NullPointerException e) {
                        Logger.e(TAG, "Loopback, NullPointerException= " + e);
                        break;
                    }
                }
            } catch (Error e) {
                // An Error thrown anywhere in the loop is logged and the thread ends.
                Logger.e(TAG, "Loopback, error= " + e);
            }
        }
    }
}
