/*
 * Hosts a VideoPlayer view in full-screen state to play one local file. startSelf packs a title
 * and a path into the intent, and onCreate reads them back and starts playback. The lifecycle
 * callbacks forward configuration changes, pausing and teardown to the same player.
 */
package com.dorrotix.mobile.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseFragmentActivity;

public class FullScreenVideoActivity extends BaseFragmentActivity {
	
	public static void startSelf(Context context, String title, String localPath){
		Intent intent = new Intent();
		intent.setClass(context, FullScreenVideoActivity.class);
		// An empty or null title falls back to the path, so the player always gets a label.
		intent.putExtra("video_title", TextUtils.isEmpty(title) ? localPath : title);
		intent.putExtra("video_path", localPath);
		
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_video);
		
		mVideoPlayer = (VideoPlayer) findViewById(R.id.video_player);
		mVideoPlayer.init(this, VideoPlayer.State.FullScreen);
		
		String title = getIntent().getStringExtra("video_title");
		String path = getIntent().getStringExtra("video_path");
		
		mVideoPlayer.play(null, title, path, 0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mVideoPlayer.onConfigurationChanged(newConfig);
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mVideoPlayer.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mVideoPlayer.destory();
	}
	
	/**
	 * Assigned in onCreate, and the later callbacks use it without a null check.
	 */
	private VideoPlayer mVideoPlayer;

}
