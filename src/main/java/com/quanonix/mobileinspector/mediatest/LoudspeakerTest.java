/*
 * Plays a bundled sound on a loop through the music stream at full volume, then asks the user to
 * confirm the loudspeaker with two buttons: yes passes the test and any other button fails it.
 * onCreate fetches the AudioManager that onPrepare and stopAudioPlayer use, so it must run before
 * either of them. Starting the test saves the current music level before raising it. Stop and
 * timeout both put that level back and release the player, while pause and resume hold and restart
 * playback in between.
 */
package com.quanonix.mobileinspector.mediatest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.io.IOException;

public class LoudspeakerTest extends BaseTestCase {
    private static final String TAG = LoudspeakerTest.class.getSimpleName();

    private static final int TEST_TIMEOUT = 30;

    private MediaPlayer mMedia;
    private AudioManager mAudioManager;
    /**
     * Music-stream level saved before the volume is raised to its maximum; stopAudioPlayer and the
     * resume recovery path write it back.
     */
    private int originalVolume;

    public LoudspeakerTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // FEATURE_AUDIO_OUTPUT is only queried from API 21 on; older devices count as supported
        // without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);

        return true;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LOUDSPEAKER;
    }

    @Override
    public String getDescription() {
        return getString(R.string.loudspeaker_step1);
    }

    @Override
    protected boolean onPrepare() {
        // With a wired headset plugged in, the sound would not be routed to the speaker, so
        // preparation is refused and a warning is shown.
        if (mAudioManager.isWiredHeadsetOn()) {
            Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onTestStart() {
        // Playback starts before the confirm buttons appear, so the sound is already playing when
        // the user is asked.
        initAudioPlayer();
        setConfirmLayout();
        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        stopAudioPlayer();
    }

    @Override
    protected void onTestTimeout() {
        // A timeout ends playback and restores the volume but sets no result in this class.
        stopAudioPlayer();
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        resumeAudioPlayer();
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        pauseAudioPlayer();
    }

    private void initAudioPlayer()
    {
        AudioManager meng = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The level is read before it changes, which is why the resume recovery path restores it
        // before calling this method again; otherwise the maximum would be saved as the original.
        originalVolume = meng.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the level without showing the system volume UI.
        meng.setStreamVolume(AudioManager.STREAM_MUSIC, meng.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        mMedia = new MediaPlayer();
        AssetFileDescriptor afd;
        // The raw resource is opened as a descriptor into the package file, so the start offset
        // and declared length pick out just this sound.
        afd = mContext.getResources().openRawResourceFd(R.raw.audiotest);
        try {
            // Exceptions from these steps are printed and swallowed, and mMedia stays assigned
            // either way, so stop and pause still act on it.
            mMedia.reset();
            mMedia.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getDeclaredLength());
            mMedia.prepare();
            mMedia.setLooping(true);
            mMedia.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The descriptor is closed whether or not setup succeeded; MediaPlayer does not
                // need it once setDataSource has returned.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAudioPlayer()
    {
        // Returns when no player exists or it has already been released.
        if(mMedia == null)
            return;

        // The volume goes back before the player is stopped and released, and nulling mMedia turns
        // a second stop call into a no-op.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        mMedia.stop();
        mMedia.release();
        mMedia = null;
    }

    private void resumeAudioPlayer() {
        try {
            // Only a paused player is started again; one that is already playing is left alone.
            if(mMedia != null && !mMedia.isPlaying())
                mMedia.start();
        }
        catch (IllegalStateException e) {
            // If start is rejected in the player's current state, the old player is released, the
            // saved volume is put back, and a new player is built and started instead.
            mMedia.release();
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            initAudioPlayer();
        }
    }

    private void pauseAudioPlayer() {
        if(mMedia != null) {
            try {
                // pause is rejected in some player states; the exception is ignored and the player
                // is left as it was.
                mMedia.pause();
            }
            catch (IllegalStateException e) {
                ;
            }
        }
    }

    private void setConfirmLayout() {
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons, so every id other than the yes button records
                // a fail.
                if(v.getId() == R.id.btn_confirm_yes)
                    setTestResult(true);
                else
                    setTestResult(false);
            }
        };

        setConfirmLayout(mContext.getString(R.string.loudspeaker_confirm), confirmListener, confirmListener);
    }
    @Override
    public int getIcon() {
        return R.drawable.icono_speaker;
    }

    @Override
    public int getNameId() {
        return R.string.loudspeaker;
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_loudspeaker;
    }
}
