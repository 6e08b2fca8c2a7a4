/*
 * Plays a bundled audio clip on a loop at full music-stream volume and asks the user whether the
 * speaker was heard. onTestStart saves the current volume and raises it to the maximum, then
 * starts playback only if no wired headset is on; otherwise it waits for an unplug broadcast that
 * retries the start. Playback is prepared on an AsyncTask using the shared player from
 * MediaItemSingleton. The state field, written by that task and the lifecycle callbacks, decides
 * whether resume restarts or rebuilds playback. onDestroy releases the player and restores the
 * saved volume.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.IOException;

public class LoudspeakerTest extends BaseTestCase
{
    private static final String TAG = LoudspeakerTest.class.getSimpleName();

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private MediaPlayerPrepareTask playerTask;

    private HeadsetIntentReceiver headsetIntentReceiver;
    /**
     * Value of the headset broadcast's "state" extra that HeadsetIntentReceiver treats as an
     * unplug.
     */
    private static final int STATUS_PLUGOUT = 0;

    /**
     * -1 means no volume was captured, so stopAudioPlayer leaves the volume alone if the test
     * never started.
     */
    private int originalVolume = -1;
    /**
     * Stays INIT until the prepare task starts playback, then becomes PLAY or PAUSE.
     * startAudioPlayer acts only in INIT, so later headset broadcasts cannot start playback a
     * second time.
     */
    private STATE state = STATE.STATE_INIT;

    private final static int TEST_TIMEOUT = 30;

    private enum STATE
    {
        STATE_INIT, STATE_PLAY, STATE_PAUSE
    }

    public LoudspeakerTest(Context context)
    {
        super(context);
    }

    @Override
    public boolean checkSupported()
    {
        // FEATURE_AUDIO_OUTPUT is checked only on Lollipop and later; older systems are always
        // treated as supported.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    @Override
    public int getNameId()
    {
        return R.string.loudspeaker;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.icono_speaker;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.LOUDSPEAKER;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.loudspeaker_step1);
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_mediatest_loudspeaker;
    }

    @Override
    public void onCreate()
    {
        Logger.d(TAG, "onCreate");
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        state = STATE.STATE_INIT;
    }

    @Override
    protected void onResume()
    {
        Logger.d(TAG, "onResume");

        // PLAY here means the last pause did not find the player running, so playback is rebuilt
        // through play(). PAUSE means the player was paused, and it restarts where it stopped.
        if (state == STATE.STATE_PLAY)
            play();
        else if (state == STATE.STATE_PAUSE)
            resumeMediaPlayer();
    }

    @Override
    protected void onPause()
    {
        Logger.d(TAG, "onPause");
        // Only a running player is paused. While the task is still preparing, the state is INIT
        // and nothing happens.
        if (state == STATE.STATE_PLAY)
        {
            pauseMediaPlayer();
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        stopAudioPlayer();
    }

    @Override
    protected void onTestStart()
    {
        Logger.d(TAG, "onTestStart");

        initAudioPlayer();
        startAudioPlayer();
    }

    @Override
    protected void onTestStop()
    {
        super.onTestStop();
        if (headsetIntentReceiver != null)
        {
            mActivity.unregisterReceiver(headsetIntentReceiver);
            // Cleared so that a later registerHeadSetReceiver registers a new receiver instead of
            // skipping registration.
            headsetIntentReceiver = null;
        }
    }

    @Override
    protected void onTestTimeout()
    {
        setTestResult(false);
    }

    @SuppressLint("NewApi")
    private void initAudioPlayer()
    {
        // Saved before raising the volume so stopAudioPlayer can restore it. Example: a saved 7
        // with a maximum of 15 plays at 15 and goes back to 7 on destroy. Flags of 0 change the
        // volume without showing the volume UI.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private void startAudioPlayer()
    {
        Logger.d(TAG, "startAudioPlayer");

        if (state == STATE.STATE_INIT)
        {
            // Play only through the speaker; with a headset plugged in, wait until it is removed
            if (!audioManager.isWiredHeadsetOn())
            {
                play();
                // The timeout starts only once playback is requested, so time spent waiting for a
                // headset unplug is not counted here.
                setTimeout(TEST_TIMEOUT);
            }
            else
            {
                Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
                // On unplug, the receiver calls startAudioPlayer again, which re-checks
                // isWiredHeadsetOn before playing.
                registerHeadSetReceiver();
            }
        }
    }

    private void stopAudioPlayer()
    {
        releaseMediaPlayer();
        if (originalVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    private void registerHeadSetReceiver()
    {
        if (headsetIntentReceiver == null)
        {
            headsetIntentReceiver = new HeadsetIntentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            mActivity.registerReceiver(headsetIntentReceiver, filter);
        }
    }

    private void setConfirmLayout()
    {
        // One listener serves both buttons: btn_confirm_yes records a pass and any other button
        // records a fail.
        View.OnClickListener audioBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.btn_confirm_yes)
                {
                    setTestResult(true);
                }
                else
                {
                    setTestResult(false);
                }
            }
        };
        setConfirmLayout(mContext.getString(R.string.loudspeaker_confirm), audioBtnListener, audioBtnListener);
    }

    private boolean prepareMediaPlayer()
    {
        boolean result;

        // The player is shared through the singleton, so reset clears whatever source or state an
        // earlier use left before the clip is loaded.
        mediaPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
        AssetFileDescriptor mediaFile = mContext.getResources().openRawResourceFd(R.raw.audiotest);
        try
        {
            mediaPlayer.reset();
            // The raw resource is a region inside the package file, so the start offset and
            // declared length select just the clip from the descriptor.
            mediaPlayer.setDataSource(mediaFile.getFileDescriptor(), mediaFile.getStartOffset(), mediaFile.getDeclaredLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            result = true;
        }
        catch (IOException e)
        {
            // Each caught failure, including a null player from the singleton, only makes the
            // method return false; onPostExecute then shows the error toast and fails the test.
            e.printStackTrace();
            result = false;

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            result = false;
        }
        finally
        {
            try
            {
                mediaFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void play()
    {
        Logger.d(TAG, "play");
        // The prompt appears at once, before the clip is ready, and is set again when the task
        // succeeds.
        setConfirmLayout();
        if (playerTask != null)
            playerTask.cancel(true);
        playerTask = new MediaPlayerPrepareTask();
        playerTask.execute(null, null, null);
    }

    private void pauseMediaPlayer()
    {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            state = STATE.STATE_PAUSE;
        }
    }

    private void resumeMediaPlayer()
    {
        state = STATE.STATE_PLAY;
        mediaPlayer.start();
        // Looping keeps the clip playing until the user answers or the player is reset.
        mediaPlayer.setLooping(true);
    }

    private void releaseMediaPlayer()
    {
        Logger.d(TAG, "releaseMediaPlayer");

        if (mediaPlayer != null)
        {
            // reset returns the shared player to idle rather than releasing it, so
            // prepareMediaPlayer can load it again.
            mediaPlayer.reset();
        }
        if (playerTask != null)
        {
            playerTask.cancel(true);
        }
    }

    private void showErrorToast()
    {
        Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
    }

    private class MediaPlayerPrepareTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Boolean result;

            // Preparing, starting and setting state to PLAY all happen on the background thread;
            // the Boolean only tells onPostExecute which branch to take.
            if (prepareMediaPlayer())
            {
                resumeMediaPlayer();
                result = true;
            }
            else
                result = false;

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                setConfirmLayout();
            }
            else
            {
                showErrorToast();
                setTestResult(false);
            }
        }

        @Override
        protected void onCancelled()
        {
            // Only the task still held in playerTask releases the player, so a task that play()
            // cancelled in favour of a newer one cannot reset the player the new task is using.
            if (playerTask == this)
                releaseMediaPlayer();
        }
    }

    private class HeadsetIntentReceiver extends BroadcastReceiver
    {
        public HeadsetIntentReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG))
            {
                int status = intent.getIntExtra("state", -1);
                // Only an unplug (state 0) retries the start. Plug-in broadcasts, and a missing
                // extra read as -1, are ignored.
                if (status == STATUS_PLUGOUT)
                {
                    startAudioPlayer();
                }
            }
        }
    }
}
