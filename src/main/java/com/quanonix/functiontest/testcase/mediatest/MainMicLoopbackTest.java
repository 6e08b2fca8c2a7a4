/*
 * Runs a live loopback test that sends sound from the main microphone straight to the earpiece.
 * After a three-second countdown, setup runs as a chain of UI messages handled in doUpdateUI:
 * create the AudioRecord, then the AudioTrack on the voice-call stream, then start the copy
 * thread. Each step posts the next only when its audio object reports the initialized state.
 * Otherwise it reports a failed result. The Loopback thread copies each recorded block into the
 * track while the volatile bTesting flag stays set. The confirm buttons or onTestStop clear that
 * flag, and onTestStop also releases both audio objects.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.annotation.SuppressLint;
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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Test case for the main microphone. It plays microphone input back in real time, and the user
 * judges whether it is heard.
 */
class MainMicLoopbackTest extends BaseTestCase {

    /**
     * A device log tag for debugging purpose.
     */
    private static final String TAG = MainMicLoopbackTest.class.getSimpleName();

    /*
     * AudioRecord parameters
     */
    private  static final int SAMPLE_RATE_IN_HZ = 44100;
    /**
     * With 16-bit PCM each mono sample is two bytes, so the buffer sizes from getMinBufferSize and
     * the read and write counts are all in bytes.
     */
    private  static final int ENCODING_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Message ids for doUpdateUI. Each setup step has its own id, so onTestStop can cancel a
     * pending step with removeMessage.
     */
    private static final int MSG_INIT_AUDIO_RECORD = 16;
    private static final int MSG_INIT_AUDIO_TRACK = 17;
    private static final int MSG_START_LOOPBACK = 18;
    private static final int MSG_UPDATE_STATUS = 19;
    private static final int MSG_UPDATE_TIMER = 20;
    private static final int MSG_ERROR = 21;

    /**
     * Start value of the on-screen countdown. With one tick per second it shows 3, 2, 1, 0,
     * matching the 3000 ms delay before the recorder is created.
     */
    private static final int  READY_START_TIME = 3;
    /**
     * mStatus holds one of these values. The countdown keeps ticking only while it is STATUS_INIT.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_FINISH = 2;

    private int mStatus;
    
    private AudioManager mAudioManager;

    private View mLayout;
    private TextView tvAction;
    private View mTimerView;
    private TextView tvTimer;

    /**
     * Written on the UI thread and read on every pass of the Loopback thread, hence volatile.
     */
    private volatile boolean bTesting = false;

    /**
     * The value the next timer tick shows. It is decremented after display and goes to -1 on the
     * last tick.
     */
    private int mCountDown;

    public MainMicLoopbackTest(Context context) {
        super(context);
    }

    /**
     * The test is offered only when the package manager reports a microphone feature.
     */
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
    protected void onTestStart() {
    	
        mStatus = STATUS_INIT;

        mLayout=findViewById(R.id.layout_test);
        tvAction =(TextView)findViewById(R.id.tv_action);
        mTimerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView)findViewById(R.id.tv_timer);

        // Delayed 3000 ms, so the recorder is created as the countdown reaches 0.
        Message msg = new Message();
        msg.what = MSG_INIT_AUDIO_RECORD;
        
        notifyUpdateUI(msg,3000L);

        // The first timer tick is posted without delay and shows 3 at once.
        msg = new Message();
        mCountDown = READY_START_TIME;
        msg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(msg);
    }

    @Override
    protected void onTestStop() {
        // Drops any pending countdown tick or setup step, so nothing reopens audio after the
        // test has stopped.
        removeMessage(MSG_UPDATE_TIMER);
        removeMessage(MSG_INIT_AUDIO_RECORD);
        removeMessage(MSG_INIT_AUDIO_TRACK);
        removeMessage(MSG_START_LOOPBACK);

        // Clearing the flag ends the copy loop at its next check.
        bTesting = false;

        if(mLayout!=null){
            mLayout.setVisibility(View.GONE);
        }

        // Nulling these fields does not affect a running Loopback, which keeps its own references
        // taken at construction. Clearing them makes the next start build new objects.
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        super.onTestStop();
    }

    @Override
    public void onCreate(){
    	 mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns true only when no wired headset is reported. Otherwise it shows a warning toast and
     * returns false.
     */
    @Override
    protected boolean onPrepare() {
        boolean result = false;
        if(!mAudioManager.isWiredHeadsetOn()){
            result = true;
        }else{
            Toast.makeText(mContext,R.string.headset_warning1,Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    @Override
    protected void doUpdateUI(Message msg){
        super.doUpdateUI(msg);
        boolean bResult ;
        Message message;
        Bundle bundle;
        switch (msg.what) {
            case MSG_INIT_AUDIO_RECORD:
                initAudioRecord();
                break;
            case MSG_INIT_AUDIO_TRACK:
                initAudioTrack();
                break;
            // The flag is set before the thread starts, so the loop's first check passes.
            case MSG_START_LOOPBACK:
                bTesting = true;
                tvAction.setText(R.string.mic_loopback_action1);
                setConfirmLayout();
                new Loopback().start();
                break;
            // The Bundle comes from the confirm listener. A missing "pass" key counts as a
            // failure.
            case MSG_UPDATE_STATUS:
                bundle = (Bundle)msg.obj;
                bResult = bundle.getBoolean("pass", false);
                updateStatus(bResult);
                break;
            case MSG_UPDATE_TIMER:
                mTimerView.setVisibility(View.VISIBLE);
                tvTimer.setText(String.valueOf(mCountDown));
                mCountDown--;
                // Trace from 3: ticks show 3, 2, 1, 0, and the tick that shows 0 leaves mCountDown
                // at -1. The else branch then hides the timer.
                if (mStatus == STATUS_INIT && mCountDown >= 0) {
                    message = prepareMessage(MSG_UPDATE_TIMER);
                    notifyUpdateUI(message, 1000L);
                } else {
                    mTimerView.setVisibility(View.GONE);
                }
                break;
            case MSG_ERROR:
                updateStatus(false);
                break;
            default:
                break;
        }

    }

    private void updateStatus(boolean bPass){
        setTestResult(bPass);
    }

    private AudioRecord mAudioRecord;

    private int mMinRecBufferSize = 0;

    /**
     * Builds a mono 16-bit recorder at 44100 Hz from the main microphone, using the smallest
     * buffer the platform allows. It posts the track step on success and a failed result
     * otherwise.
     */
    private void initAudioRecord() {

        mMinRecBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, ENCODING_AUDIO_FORMAT);

        try {
            mAudioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                    ENCODING_AUDIO_FORMAT, mMinRecBufferSize);
        }catch (IllegalArgumentException e) {
            // The finally block still runs after this return. mAudioRecord is still null then, so
            // neither branch there fires and failure is reported only once.
            updateStatus(false);
            return;
        } finally {
            int recState = mAudioRecord != null ? mAudioRecord.getState() : AudioRecord.STATE_UNINITIALIZED;
            // The track is set up only after the recorder is ready, so the steps run record, then
            // track, then loopback.
            if (recState == AudioRecord.STATE_INITIALIZED) {
                Message msg = new Message();
                msg.what = MSG_INIT_AUDIO_TRACK;
                notifyUpdateUI(msg);
            }else if (mAudioRecord != null){
                updateStatus(false);
            }
        }
    }

    private AudioTrack mAudioTrack;

    private int mMinTrackBufferSize = 0;

    /**
     * Same pattern as initAudioRecord, but for a streaming mono track on the voice-call stream. On
     * success it raises the track gain to maximum and starts the loopback.
     */
    @SuppressLint("NewApi")
    private void initAudioTrack() {

        mMinTrackBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_OUT_MONO, ENCODING_AUDIO_FORMAT);

        try
        {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO,
                    ENCODING_AUDIO_FORMAT, mMinTrackBufferSize,
                    AudioTrack.MODE_STREAM);

        } catch (IllegalArgumentException e)
        {
            updateStatus(false);
            return;
        }finally {
            int trackState = mAudioTrack != null ? mAudioTrack.getState() : AudioTrack.STATE_UNINITIALIZED;
            if (trackState == AudioTrack.STATE_INITIALIZED) {
                // API 21 and later use the single-gain setVolume; older versions set the left and
                // right gains to the same maximum.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mAudioTrack.setVolume(AudioTrack.getMaxVolume());
                } else {
                    mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
                            AudioTrack.getMaxVolume());
                }
                notifyUpdateUI(MSG_START_LOOPBACK);
            }else if (mAudioTrack != null){
                updateStatus(false);
            }
        }
    }

    /**
     * Copy thread. Its final fields capture the recorder and track when the object is created in
     * MSG_START_LOOPBACK, after both are initialized.
     */
    private class Loopback extends Thread
    {
        private final AudioRecord mRecord = mAudioRecord;
        private final AudioTrack mTrack = mAudioTrack;

        @Override
        public void run()
        {
            try
            {
                // Sized to the recorder's minimum buffer in bytes. Each read asks for at most this
                // many bytes.
                byte[] buffer = new byte[mMinRecBufferSize];
                
                mRecord.startRecording();
                mTrack.play();

                while (bTesting)
                {
                    // While the track is not playing, the loop skips reading and only re-checks
                    // bTesting.
                    if (mTrack == null || mTrack.getState() == AudioTrack.STATE_UNINITIALIZED || mTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                        continue;

                    int bufferReadResult = mRecord.read(buffer, 0, mMinRecBufferSize);

                    // read returns the number of bytes read or a negative error code. Zero or an
                    // error ends the loop.
                    if (bufferReadResult <= 0) {
                        break;
                    }

                    // An exact-size copy, so only fresh bytes are written. Example: if read
                    // returns 1000 into a 3528-byte buffer, 1000 bytes go to the track.
                    byte[] tmpBuf = new byte[bufferReadResult];
                    
                    try
                    {
                        System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);

                        mTrack.write(tmpBuf, 0, tmpBuf.length);
                    }
                    catch(NullPointerException npe)
                    {
                        // A NullPointerException during a write ends the loop.
                        break;
                    }
                }
                
            }
            catch(Error e)
            {
            }
        }
    }

    /**
     * Both buttons share one listener. The yes button id maps to pass and any other button to
     * fail.
     */
    private void setConfirmLayout(){

        android.view.View.OnClickListener audioBtnListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mStatus = STATUS_FINISH;

                Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;
                Bundle b = new Bundle();

                // The copy loop is stopped before the result message is posted.
                bTesting = false;

                if (v.getId() == R.id.btn_confirm_yes){

                    b.putBoolean("pass", true);
                }else {
                    b.putBoolean("pass", false);
                }
                msg.obj = b;
                notifyUpdateUI(msg);
            }
        };

        setConfirmLayout(mContext.getString(R.string.mic_loopback_question),
                audioBtnListener, audioBtnListener);
    }

}
