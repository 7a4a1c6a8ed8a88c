package com.branotro;

import android.content.Context;

/**
 * Android's VideoView, with the call the game uses to play a file in it.
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public void playVideo(String file) {
		setVideoPath(file);
		start();
	}
}
