/*
 * Holds a single lazily created MediaRecorder and two MediaPlayers, so every test reuses the same
 * instances and resets them between uses.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

public class MediaItemSingleton {
	private static MediaItemSingleton mediaRecorder;
	private MediaRecorder recorder;
	private MediaPlayer player, videoPlayer;

	private MediaItemSingleton() {
		recorder = new MediaRecorder();
		player = new MediaPlayer();
		videoPlayer = new MediaPlayer();
	}

	public static MediaItemSingleton getInstance() {

		// Created on the first getInstance call and kept for the process.
		if (mediaRecorder == null) {
			mediaRecorder = new MediaItemSingleton();
		}
		return mediaRecorder;
	}

	public MediaRecorder getMediaRecorder() {
		return recorder;
	}

	public MediaPlayer getMediaPlayer() {
		return player;
	}

	public MediaPlayer getVideoPlayer() {
		return videoPlayer;
	}
}
