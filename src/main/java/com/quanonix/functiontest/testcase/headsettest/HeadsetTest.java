/*
 * Runs an interactive wired-headset check: plug in a headset with a microphone, record a short
 * clip from it and confirm its playback, confirm playback of a bundled sound, then unplug. Headset
 * broadcasts, button clicks and background media tasks report progress by posting messages, and
 * doUpdateUI handles them on the UI side. updateStatus records each pass and then calls
 * doNextAction, which starts the next step, so mStatus is the state all these paths share. The
 * test passes only when all five step flags are set by the time finish runs, whether finish is
 * reached by unplugging, by the timeout or by an error.
 */
package com.quanonix.functiontest.testcase.headsettest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 *  USAGE ----------------------
 *  1.  Test Head Set plug in and plug out.
 *  2.  Test Head Set Mic.
 *  3.  Test Speaker.
 *
 *  SETUP PARAMETERS -----------
 * 	{@code
 * 		"waitingTime": "3"
 * 	}
 *	(Unnecessary)
 *
 * 	@see {@link R.layout#layout_headsettest}
 * 	@see {@link R.string#headset_plug}
 * 	@see {@link BaseTestCase}
 */
public class HeadsetTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Result codes carried in a message's arg2 and passed to updateStatus.
	 */
	private static final int RESULT_FAIL = 0;
	private static final int RESULT_PASS = 1;

	private static final int RECORD_MAX_DURATION = 3;	// The max duration of recording in seconds.

	/**
	 * Message codes posted through notifyUpdateUI and dispatched in doUpdateUI.
	 */
	private static final int MSG_ERROR = 16;
	private static final int MSG_UPDATE_STATUS = 17;
	private static final int MSG_UPDATE_TIMER = 18;
	private static final int MSG_WAIT = 19;
	private static final int MSG_START_RECORD = 20;
	private static final int MSG_START_PLAY = 21;
	private static final int MSG_FINISH = 22;

	/**
	 * STATUS_INIT and STATUS_PLUGOUT share the value 0, so any check against one also matches the
	 * other. The receiver compares the broadcast's "state" extra against STATUS_PLUGOUT and
	 * STATUS_PLUGIN, so those two values must stay 0 and 1.
	 */
	private static final int STATUS_INIT = 0;	// The initial status.
	private static final int STATUS_PLUGOUT = 0;	// Head set plug out.
	private static final int STATUS_PLUGIN = 1;	// Head set plug in.
	private static final int STATUS_WAIT = 2;	// Waiting time before MIC test.
	private static final int STATUS_RECORD = 3;	// Recording.
	private static final int STATUS_PLAY_RECORD = 4;	// Playing record clip.
	private static final int STATUS_PLAY_AUDIO = 5;	// Playing audio.

	/**
	 * finish passes the test only if all five flags are true; bRecord and bPlayRecord are set
	 * together when the recorded clip's playback is confirmed.
	 */
	private boolean bPlugin, bRecord, bPlayRecord, bPlugout;	// The MIC and speaker test result.
	private boolean ready;		// The flag is {@code false} before PLUG IN and PLUG OUT.
	private int mStatus;	// The status machine.
	/**
	 * Used for two countdowns: the wait before recording and the timer shown while recording.
	 */
	private int mCountDown;		// The count down before MIC test.

	/**
	 * Kept so that onTestStop can cancel a task that is still running.
	 */
	private MediaRecorderPrepareTask recorderTask;
	private MediaPlayerPrepareTask playerTask;

	/**
	 * Both come from MediaItemSingleton and are only reset here, never released.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private AudioManager mAudioManager = null;
	private boolean bPlay = false;

	/**
	 * HEADSET_TEST_TIMEOUT is passed to setTimeout while waiting for the plug-in.
	 * HEADSET_TEST_INIT is the default waiting time and also the starting count of the recording
	 * timer, which matches the 3-second RECORD_MAX_DURATION.
	 */
	final private int HEADSET_TEST_TIMEOUT = 30;
	final private int HEADSET_TEST_INIT = 3;

	/**
	 * Holds the "microphone" extra from the most recent plug-in broadcast; 1 means the headset has
	 * a microphone.
	 */
	private int mMic;		// Mic flag.

	/**
	 * A new temporary file is assigned for each recording; the recorder writes it and the player
	 * reads it back.
	 */
	private File mRecAudioFile=null;

	private HeadsetIntentReceiver headsetIntentReceiver;

	// View.
	private LinearLayout mLayout;
	private View viewPlugin, viewPlugout, viewRecord, viewPlayRecord, viewPlayAudio;
	private View mTimerView;
	private TextView tvAction, tvTimer;
	/**
	 * -1 means the music volume has not been changed, so onTestStop has nothing to restore.
	 */
	private int currentVolume = -1;
	private int countDownSeconds;

	public HeadsetTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return true;
	}

	@Override
	public int getNameId() {
		return R.string.headset_plug;
	}

	@Override
	public int getIcon() { return R.drawable.icono_headset; }

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.HEADSET_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.headset_plug_test_step1);
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_headsettest;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
		headsetIntentReceiver = new HeadsetIntentReceiver();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// Read once per creation, so the waiting time is set before any test run starts.
		setupWaitingTime();
	}

	@Override
	protected void onTestStart() {
		Logger.d(TAG, "onTestStart");

		// Set back to 0 so that the receiver accepts the first plug-in of this run.
		mStatus = STATUS_INIT;
		initInstance();
		registerHeadSetReceiver();

		// With no headset present the test is ready at once. Otherwise the user is warned, and the
		// receiver sets ready after the first unplug.
		if (!mAudioManager.isWiredHeadsetOn()) {
			setTimeout(HEADSET_TEST_TIMEOUT);
			ready = true;
		} else {
			Toast.makeText(mContext, R.string.headset_warning2, Toast.LENGTH_SHORT).show();
			ready = false;
		}
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		Logger.d(TAG, "onTestStop");
		unregisterHeadSetReceiver();
		cancelTimeout();

		// Stops the repeating recording-timer tick.
		removeMessage(MSG_UPDATE_TIMER);
		if (mAudioManager != null) {
			// Restores the volume only if prepareMediaPlayer saved it.
			if (currentVolume >= 0)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}

		// Cancelling a running task runs its onCancelled, which resets the recorder or player. A
		// task that has already finished cannot be cancelled, so its recorder or player is reset
		// here.
		if (recorderTask != null && !recorderTask.cancel(true)) {
			releaseMediaRecorder();
		}
		if (playerTask != null && !playerTask.cancel(true)) {
			releaseMediaPlayer();
		}

		// Clearing ready and mMic makes the next run begin from the unplugged state again.
		ready = false;
		mMic = 0;

		super.onTestStop();
	}

	@Override
	protected void onTestTimeout() {
		super.onTestTimeout();
		Logger.d(TAG, "onTestTimeout");
		// Any step that has not passed by now leaves its flag false, so a timeout normally ends in
		// failure.
		finish();
	}

	/**
	 * Register the headset broadcast receiver.
	 */
	private void registerHeadSetReceiver() {
		Logger.d(TAG, "registerHeadSetReceiver");

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered on the activity; onTestStop removes it through unregisterHeadSetReceiver.
		mActivity.registerReceiver(headsetIntentReceiver, filter);
	}

	/**
	 * Unregister the headset broadcast receiver.
	 */
	private void unregisterHeadSetReceiver() {
		try {
			mActivity.unregisterReceiver(headsetIntentReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver not registered.
			e.printStackTrace();
		}
	}

	private void initInstance() {
		mLayout = (LinearLayout) findViewById(R.id.layout_test);
		tvAction = (TextView) findViewById(R.id.tv_action);

		viewPlugin = findViewById(R.id.view_plugin_status);
		viewPlugout = findViewById(R.id.view_plugout_status);
		viewRecord = findViewById(R.id.view_record_status);
		viewPlayRecord = findViewById(R.id.view_play_record_status);
		viewPlayAudio = findViewById(R.id.view_play_audio_status);

		mTimerView = findViewById(R.id.layout_timer);
		tvTimer = (TextView) findViewById(R.id.tv_timer);

		// All indicators start disabled; updateStatus enables each one when its step passes.
		viewPlugin.setEnabled(false);
		viewPlugout.setEnabled(false);
		viewRecord.setEnabled(false);
		viewPlayRecord.setEnabled(false);
		viewPlayAudio.setEnabled(false);
	}

	private void setupWaitingTime() {
		Logger.d(TAG, "setupWaitingTime");

		// If extraJSON is present but has no "waitingTime" key, countDownSeconds uses
		// HEADSET_TEST_INIT. A non-integer value throws and falls back to HEADSET_TEST_INIT.
		if (extraJSON != null) {
			try {
				if (extraJSON.has("waitingTime")) {
					// For example, a "waitingTime" of 5 shows a countdown from 5 down to 0 before
					// recording starts.
					countDownSeconds = extraJSON.getInt("waitingTime");
					Logger.d(TAG, "setupWaitingTime= " + countDownSeconds);
				} else {
					countDownSeconds = HEADSET_TEST_INIT;
				}
			} catch (JSONException e) {
				Logger.e(TAG, "setupWaitingTime error " + e);
				countDownSeconds = HEADSET_TEST_INIT;	// If JSON parsing error, use the default value.
			}
		} else {
			countDownSeconds = HEADSET_TEST_INIT;
		}
	}

	/**
	 * Set the confirmation layout while playing record clip and audio.
	 */
	private void setConfirmLayout() {
		// Both the yes and no buttons share this listener, which tells them apart by view id and
		// decides the step from mStatus.
		View.OnClickListener audioBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting stops the looping playback before the answer is recorded.
				mPlayer.reset();
				if (mStatus == STATUS_PLAY_RECORD) {			// Click while playing record clip.
					if (v.getId() == R.id.btn_confirm_yes) {
						updateStatus(STATUS_PLAY_RECORD, RESULT_PASS);
					} else {
						updateStatus(STATUS_PLAY_RECORD, RESULT_FAIL);
					}
				} else if (mStatus == STATUS_PLAY_AUDIO) {	// Click while playing audio.
					if (v.getId() == R.id.btn_confirm_yes) {
						updateStatus(STATUS_PLAY_AUDIO, RESULT_PASS);
					} else {
						updateStatus(STATUS_PLAY_AUDIO, RESULT_FAIL);
					}
				}
			}

		};
		setConfirmLayout(mContext.getString(R.string.headset_question), audioBtnListener, audioBtnListener);
	}

	@Override
	protected void doUpdateUI(Message obj) {
		super.doUpdateUI(obj);

		switch (obj.what) {
		case MSG_UPDATE_STATUS:		// Update view status.
			// arg1 holds the status and arg2 holds the result.
			updateStatus(obj.arg1, obj.arg2);
			break;
		case MSG_UPDATE_TIMER:		// Update the recording time.
			mTimerView.setVisibility(View.VISIBLE);
			int stateId = R.string.mic_test_state2;
			// Each tick shows the count and then decrements it. Starting from 3, it shows 3, 2, 1
			// and 0 one second apart, then hides the view. It also hides on the next tick once
			// mStatus leaves STATUS_RECORD.
			tvTimer.setText(getString(stateId) + " " + String.valueOf(mCountDown));
			mCountDown--;
			if (mStatus == STATUS_RECORD && mCountDown >= 0) {
				Message m = prepareMessage(MSG_UPDATE_TIMER);
				notifyUpdateUI(m, 1000);
			} else {
				mTimerView.setVisibility(View.GONE);
			}
			break;
		case MSG_WAIT:		// Count down before recording.
			mTimerView.setVisibility(View.VISIBLE);
			int recordId = R.string.mic_test_state1;
			tvTimer.setText(getString(recordId) + " " + String.valueOf(mCountDown));
			mCountDown--;
			// Starting from countDownSeconds = 3, the ticks show 3, 2, 1 and 0. On the last tick
			// mCountDown drops to -1, is reset to HEADSET_TEST_INIT for the recording timer, and
			// recording starts.
			if (mStatus == STATUS_WAIT && mCountDown >= 0) {
				Message w = prepareMessage(MSG_WAIT);
				notifyUpdateUI(w, 1000);
			} else {
				mCountDown = HEADSET_TEST_INIT;
				notifyUpdateUI(MSG_START_RECORD);
			}
			break;
		case MSG_START_RECORD:		// Start to record.
			record();
			break;
		case MSG_START_PLAY:		// Start to play.
			// The "record" flag chooses the source: the recorded clip if true, the bundled audio
			// if false.
			boolean record = ((Bundle) obj.obj).getBoolean("record", false);
			play(record);
			break;
		case MSG_ERROR:
			finish();
			break;
		case MSG_FINISH:
			finish();
			break;
		}
	}

	/**
	 * Update the view.
	 * @param status The status enum.
	 * @param success If the action success.
	 */
	private void updateStatus(int status, int success) {
		Logger.d(TAG, "updateStatus, status= " + status + ", success= " + success);
		// Status messages that arrive after the test has stopped or finished are ignored.
		if (getTestState().equals(TEST_STATE.TESTING)) {
			switch (status) {
			case STATUS_PLUGOUT:
				if (success == RESULT_PASS) {
					bPlugout = true;
					viewPlugout.setEnabled(true);
					mStatus = STATUS_PLUGOUT;
				}
				break;
			case STATUS_PLUGIN:
				if (success == RESULT_PASS) {
					bPlugin = true;
					viewPlugin.setEnabled(true);
					mStatus = STATUS_PLUGIN;
				}
				break;
			// Recording has no flag of its own; the recording passes only when playback of the
			// clip is confirmed.
			case STATUS_RECORD:
				break;
			case STATUS_PLAY_RECORD:
				if (success == RESULT_PASS) {
					viewRecord.setEnabled(true);
					viewPlayRecord.setEnabled(true);
					bRecord = true;
					bPlayRecord = true;
				}
				break;
			case STATUS_PLAY_AUDIO:
				if (success == RESULT_PASS) {
					viewPlayAudio.setEnabled(true);
					bPlay = true;
				}
				break;
			default:
				break;
			}

			// Do next action according to the status.
			doNextAction(status);
		}
	}

	/**
	 * Decide the next action according to current status.
	 * @param status {@code STATUS_PLUGOUT, STATUS_PLUGIN, STATUS_RECORD, STATUS_PLAY_RECORD, STATUS_PLAY_AUDIO}
	 */
	private void doNextAction(int status) {
		Logger.d(TAG, "doNextAction, " + status);
		if (getTestState() == TEST_STATE.TESTING) {
			switch (status) {
			case STATUS_PLUGOUT:
				// Finishes after a 500 ms delay, so the plug-out indicator is visible first.
				notifyUpdateUI(MSG_FINISH, 500);
				break;
			case STATUS_PLUGIN:
				// With a microphone the wait countdown runs and then recording starts. Without
				// one, the mic steps are skipped, their flags stay false, and finish reports a
				// failure.
				if (mMic == 1) {
					tvAction.setText(R.string.headset_action2);	// Do the mic test.
					mStatus = STATUS_WAIT;
					mCountDown = countDownSeconds;
					notifyUpdateUI(MSG_WAIT);
				} else {	// Mic does not exist or disabled.
					tvAction.setText(R.string.headset_action4);	// Do the speaker test.
					Message m = new Message();
					m.what = MSG_START_PLAY;
					Bundle b = new Bundle();
					b.putBoolean("record", false);
					m.obj = b;
					notifyUpdateUI(m);
					mStatus = STATUS_PLAY_AUDIO;
				}
				break;
			case STATUS_RECORD:
				tvAction.setText(R.string.headset_action3);	// Recording.
				break;
			// Either answer about the recorded clip moves on to the speaker test with the bundled
			// audio.
			case STATUS_PLAY_RECORD:
				tvAction.setText(R.string.headset_action4);
				Message m = new Message();
				m.what = MSG_START_PLAY;
				Bundle b = new Bundle();
				b.putBoolean("record", false);
				m.obj = b;
				notifyUpdateUI(m);
				mStatus = STATUS_PLAY_AUDIO;
				break;
			case STATUS_PLAY_AUDIO:
				tvAction.setText(R.string.headset_action5);	// Play audio.
				break;
			default:
				Logger.e(TAG, "doNextAction, status error= " + status);
				break;
			}
		}
	}

	/**
	 * Finish the test case and show the final result.
	 */
	private void finish() {
		mLayout.setVisibility(View.GONE);
		// All five flags are required; a missed or failed step fails the whole test.
		if (bPlugin && bRecord && bPlayRecord && bPlay && bPlugout) {
			setTestResult(true);
		} else {
			setTestResult(false);
		}
	}


	/**
	 * A BroadcastReceiver that notifies of important headset events.
	 *
	 */
	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A broadcast without a "state" extra gets -1 and falls into the default branch,
				// which ends the test.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case STATUS_PLUGOUT:
					// A false ready means a headset was present at start; this first unplug arms
					// the test and starts the timeout.
					if (!ready) {
						ready = true;
						setTimeout(HEADSET_TEST_TIMEOUT);
					} else if (mMic == 1 && getTestState().equals(TEST_STATE.TESTING)) {
						Message m = prepareMessage(MSG_UPDATE_STATUS);
						m.arg1 = STATUS_PLUGOUT;		// Status.
						m.arg2 = RESULT_PASS;		// Result.
						notifyUpdateUI(m);
					}
					break;
				case STATUS_PLUGIN:
					// mMic is updated on every plug-in broadcast, even when that plug-in is then
					// ignored.
					mMic = intent.getIntExtra("microphone", 0);
					if (ready) {
						// Only a microphone plug-in while mStatus is 0 starts the test steps.
						// Cancelling the timeout leaves the user-paced steps without a time limit.
						if (mMic == 1 && mStatus == STATUS_INIT) {	// Mic exists.
							cancelTimeout();
							Message m = prepareMessage(MSG_UPDATE_STATUS);
							m.arg1 = STATUS_PLUGIN;		// Status.
							m.arg2 = RESULT_PASS;		// Result.
							notifyUpdateUI(m);
						} else {	// Mic does not exist, or not in the initial status.
							// Pop up message.
							Toast.makeText(mContext, mContext.getText(R.string.headset_warning2), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					// Any state other than 0 or 1 ends the test at once.
					finish();
					break;
				}
			}
		}
	}

	private boolean prepareMediaRecorder() {
		boolean result = true;
		// Set before the timer message is posted, so the tick loop in doUpdateUI sees
		// STATUS_RECORD and keeps running.
		mStatus = STATUS_RECORD;
		try {
			mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");
			mRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
			// The shared recorder is reset first because it may still hold settings from an
			// earlier use.
			mRecorder.reset();
			mRecorder.setPreviewDisplay(null);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
			// 3 * 1000 = 3000 ms.
			mRecorder.setMaxDuration(RECORD_MAX_DURATION * 1000); 		// Set max duration. Stop recording automatically--onInfo() of MediaRecorder.OnInfoListener is triggered.
			mRecorder.prepare();

			Message m = prepareMessage(MSG_UPDATE_TIMER);
			notifyUpdateUI(m);
		} catch (IOException | IllegalStateException | IllegalArgumentException e) {
			e.printStackTrace();
			Message m = prepareMessage(MSG_UPDATE_STATUS);
			m.arg1 = STATUS_RECORD;
			m.arg2 = RESULT_FAIL;
			notifyUpdateUI(m);
			result = false;
		}
		return result;
	}

	private void releaseMediaRecorder() {
		Logger.d(TAG, "releaseMediaRecorder");
		if (mRecorder != null) {
			// Resetting also stops a recording that is in progress.
			mRecorder.reset();
		}
	}

	/**
	 * Execute the recorderTask asynchronously.
	 */
	private void record() {
		recorderTask = new MediaRecorderPrepareTask();
		// Runs prepareMediaRecorder and start off the UI thread.
		recorderTask.execute(null, null, null);
	}

	/**
	 * Execute the playerTask asynchronously.
	 * @param record {@code true} if playing record clip, or playing audio clip.
	 */
	private void play(boolean record) {
		playerTask = new MediaPlayerPrepareTask();
		// The record flag arrives in doInBackground as source[0].
		playerTask.execute(record, null, null);
	}

	private boolean prepareMediaPlayer(boolean record) {
		boolean result = true;
		try {
			// The current volume is saved before the change so onTestStop can restore it.
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Plays at half of the maximum music volume using integer division; for example, a
			// maximum of 15 gives 7.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2, 0);
			if (record) {
				mPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
				mPlayer.reset();
				// On API level 15 and below the clip is opened through a file descriptor, and the
				// stream is closed once setDataSource has taken it.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					FileInputStream fis = new FileInputStream(mRecAudioFile.getAbsolutePath());
					try {
						mPlayer.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
				} else {
					mPlayer.setDataSource(mRecAudioFile.getAbsolutePath());
				}
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
			} else {
				mPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
				mPlayer.reset();
				AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.audiotest);
				try {
					// The offset and length restrict playback to the raw resource's part of the
					// file that the descriptor refers to.
					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				mPlayer.prepare();
			}
		} catch (IllegalArgumentException e) {
			result = false;
			e.printStackTrace();
			if (record) {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_RECORD;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			} else {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_AUDIO;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			result = false;
			if (record) {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_RECORD;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			} else {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_AUDIO;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = false;
			if (record) {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_RECORD;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			} else {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_AUDIO;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
			if (record) {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_RECORD;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			} else {
				Message m = prepareMessage(MSG_UPDATE_STATUS);
				m.arg1 = STATUS_PLAY_AUDIO;	// Status.
				m.arg2 = RESULT_FAIL;
				notifyUpdateUI(m);
			}
		}

		return result;
	}

	private void releaseMediaPlayer() {
		Logger.d(TAG, "releaseMediaPlayer");
		if (mPlayer != null) {
			mPlayer.reset();
		}
	}

	private class MediaRecorderPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean b = true;
			if (prepareMediaRecorder()) {
				try {
					// start can throw a RuntimeException, which is reported as a failed recording.
					mRecorder.start();
				} catch (RuntimeException e) {
					e.printStackTrace();
					b = false;
				}
			} else {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Logger.d(TAG, "onPostExecute");
			if (result) {
				// The listener is attached on the UI thread after start has already been called in
				// the background.
				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {	// Record the given duration, notify the user if the given duration is reached, and stop recording.

					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							releaseMediaRecorder();
							// A STATUS_RECORD pass only updates the action text; the step's flags
							// are set later by the playback answer.
							updateStatus(STATUS_RECORD, RESULT_PASS);		// Update the action text for the recording step.
							// Start to play the record clip.
							Message m = new Message();
							m.what = MSG_START_PLAY;
							Bundle b = new Bundle();
							b.putString("path", mRecAudioFile.getAbsolutePath());
							b.putBoolean("record", true);
							m.obj = b;
							notifyUpdateUI(m);
							// Switches the state so the recording timer stops on its next tick and
							// the confirm buttons judge the clip.
							mStatus = STATUS_PLAY_RECORD;
						}
					}
				});
			} else {
				// The timer is hidden right away instead of waiting for its next tick.
				mTimerView.setVisibility(View.GONE);
				updateStatus(STATUS_RECORD, RESULT_FAIL);
				// Start to play the audio clip.
				Message m = new Message();
				m.what = MSG_START_PLAY;
				Bundle b = new Bundle();
				b.putBoolean("record", false);
				m.obj = b;
				notifyUpdateUI(m);
				// After a recording failure the speaker test still runs, but the test can no
				// longer pass.
				mStatus = STATUS_PLAY_AUDIO;
			}
		}

		@Override
		protected void onCancelled() {
			Logger.d(TAG, "recorderPrepareTask cancelled");
			releaseMediaRecorder();
		}

	}

	private class MediaPlayerPrepareTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... source) {
			Boolean b = true;
			// On success the clip loops until a confirm button resets the player.
			if (prepareMediaPlayer(source[0])) {
				mPlayer.start();
				mPlayer.setLooping(true);
			} else {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				setConfirmLayout();
			} else {
				// A playback setup failure fails the whole test at once.
				setTestResult(false);
			}
		}

		@Override
		protected void onCancelled() {
			// Resetting stops any playback the cancelled task may have started.
			releaseMediaPlayer();
		}

	}

}
