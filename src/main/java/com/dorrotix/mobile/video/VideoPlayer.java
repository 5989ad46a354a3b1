/*
 * Wraps one MediaPlayer at a time. play always releases the previous player, builds a new one and
 * calls prepareAsync; onPrepared then seeks to the saved start and starts playback. Call init
 * before use, because without it the full-screen button cannot finish the Activity and drags do
 * not change brightness. While playing, mProgressUpdater refreshes the seek bar and labels every
 * 500 ms and stops by itself when playback halts. The surface is attached by whichever of play or
 * surfaceCreated runs second. fitVideoSize keeps the surface at the video's aspect ratio whenever
 * the video or view size changes.
 */
package com.dorrotix.mobile.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.common.model.CourseModel;

import java.util.Locale;

/**
 * Video view: plays a URL or a local file through MediaPlayer from a start position, with a title
 * bar, a controller (play/pause, position, seek bar, full screen) and brightness by a vertical drag
 * on the left half.
 * 
 * In State.Normal it sits inside a screen and asks its listener to enter or leave full screen; in
 * State.FullScreen it is the whole screen (FullScreenVideoActivity) and its full-screen button
 * closes that screen.
 */
public class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener, SeekBar.OnSeekBarChangeListener {

	public enum State {
		Normal, FullScreen
	}

	public interface OnEnterOrExitFullScreenListener {
		public void onEnterFullScreen();

		public void onExitFullScreen();
	}

	public interface VideoPlayCallback {
		public void onPrepared(MediaPlayer mp);

		public void onPlay(MediaPlayer mp);

		public void onCompletion(MediaPlayer mp);

		public boolean onError(MediaPlayer mp, int what, int extra);
	}

	/**
	 * Period in ms of the seek bar and position refresh while playing.
	 */
	private static final int PROGRESS_INTERVAL = 500;

	private Activity mActivity;
	/**
	 * Set by init and Normal until then. In Normal, mIsFullScreen records whether the listener was
	 * last asked to enter full screen.
	 */
	private State mState = State.Normal;
	private boolean mIsFullScreen;
	private OnEnterOrExitFullScreenListener mOnEnterOrExitFullScreenListener;
	private VideoPlayCallback mVideoPlayCallback;
	/**
	 * Created in init. While it is null, onTouchEvent ignores brightness drags.
	 */
	private LightnessController mLightnessController;
	private CourseModel mCourseModel;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private View mTitleBar;
	private TextView mTitle;
	private View mController;
	private ImageView mPlayPauseBtn;
	private TextView mPosition;
	private SeekBar mSeekBar;
	private TextView mDuration;
	private ImageView mFullScreenBtn;

	private MediaPlayer mMediaPlayer;
	/**
	 * Set by onPrepared and cleared by release and onError. mIsCompleted marks playback that ran
	 * to its end, until start, a seek or release clears it.
	 */
	private boolean mIsPrepared;
	private boolean mIsCompleted;
	/**
	 * Requested start in ms. onPrepared applies it only when it lies strictly between 0 and the
	 * duration.
	 */
	private int mStartPosition;
	/**
	 * Last size reported by onVideoSizeChanged. fitVideoSize does nothing while either value is 0.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * mLastY is where the last brightness step was taken, or the down point. mIsDragging tells
	 * ACTION_UP that the gesture changed brightness, so it is not taken as a tap.
	 */
	private float mLastY;
	private boolean mIsDragging;

	public VideoPlayer(Context context) {
		super(context);
		initView(context);
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.video_player_view, this);
		mSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
		mSurfaceView.getHolder().addCallback(this);
		mTitleBar = findViewById(R.id.video_title_bar);
		mTitle = (TextView) findViewById(R.id.video_title);
		mController = findViewById(R.id.video_controller);
		mPlayPauseBtn = (ImageView) findViewById(R.id.video_play_pause);
		mPlayPauseBtn.setOnClickListener(this);
		mPosition = (TextView) findViewById(R.id.video_position);
		mSeekBar = (SeekBar) findViewById(R.id.video_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mDuration = (TextView) findViewById(R.id.video_duration);
		mFullScreenBtn = (ImageView) findViewById(R.id.video_full_screen);
		mFullScreenBtn.setOnClickListener(this);
		setKeepScreenOn(true);
	}

	/**
	 * Also sets the full-screen icon, since FullScreen state always shows the exit icon.
	 */
	public void init(Activity activity, State state) {
		mActivity = activity;
		mState = state;
		mLightnessController = new LightnessController(activity);
		updateFullScreenIcon();
	}

	public void setOnEnterOrExitFullScreenListener(OnEnterOrExitFullScreenListener listener) {
		mOnEnterOrExitFullScreenListener = listener;
	}

	/**
	 * Takes the course now shown. Another course stops what the player was playing.
	 */
	public void loadData(CourseModel courseModel) {
		// Only a switch between two non-null courses with different ids stops playback and hides
		// the view. A first course, a null course or the same id leaves the player as it is.
		if (mCourseModel != null && courseModel != null && mCourseModel.id != courseModel.id) {
			release();
			setVisibility(View.GONE);
		}
		mCourseModel = courseModel;
		mTitle.setText(courseModel == null ? "" : courseModel.title);
	}

	/**
	 * Plays urlOrPath (an http URL or a local file) from position ms. The callback may be null.
	 */
	public void play(VideoPlayCallback callback, String title, String urlOrPath, int position) {
		// Drops any previous player and pending progress updates first, so that player's callbacks
		// can no longer reach this view.
		release();
		mVideoPlayCallback = callback;
		mStartPosition = position;
		mTitle.setText(title);
		mSeekBar.setProgress(0);
		mPosition.setText(formatTime(0));
		mDuration.setText(formatTime(0));

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		try {
			mMediaPlayer.setDataSource(urlOrPath);
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A bad source or a failing call takes the same path as a player error: the icon is
			// reset, then the callback decides or a toast is shown.
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public boolean isPrepared() {
		return mMediaPlayer != null && mIsPrepared;
	}

	/**
	 * Position in ms; 0 once the video has played to its end, so it starts again next time.
	 */
	public int getCurrentPosition() {
		// After completion the player reports the end position, so 0 is returned instead.
		if (!isPrepared() || mIsCompleted) {
			return 0;
		}
		return mMediaPlayer.getCurrentPosition();
	}

	public boolean isPlaying() {
		return isPrepared() && mMediaPlayer.isPlaying();
	}

	public void pause() {
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
		// The updater is removed even when not playing, so a pending refresh cannot move the seek
		// bar.
		removeCallbacks(mProgressUpdater);
		updatePlayPauseIcon();
	}

	/**
	 * Does nothing before onPrepared. The updater is removed before it is posted, so only one
	 * refresh loop runs.
	 */
	private void start() {
		if (!isPrepared()) {
			return;
		}
		mIsCompleted = false;
		mMediaPlayer.start();
		updatePlayPauseIcon();
		removeCallbacks(mProgressUpdater);
		post(mProgressUpdater);
	}

	public void destory() {
		release();
		mVideoPlayCallback = null;
	}

	/**
	 * Listeners are cleared before release, so no late prepare, completion or error callback
	 * touches this view. The surface holder is kept for the next play.
	 */
	private void release() {
		removeCallbacks(mProgressUpdater);
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mIsPrepared = false;
		mIsCompleted = false;
		updatePlayPauseIcon();
	}

	/**
	 * Back leaves full screen first; returns true when it did.
	 */
	public boolean onBackPressed() {
		// Only Normal state uses listener-driven full screen. In FullScreen state, Back is left to
		// the Activity.
		if (mState == State.Normal && mIsFullScreen) {
			setFullScreen(false);
			return true;
		}
		return false;
	}

	/**
	 * Turning the device follows full screen: landscape enters it, portrait leaves it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Comparing with mIsFullScreen keeps the listener from being called again when a rotation
		// matches a full-screen change already made.
		if (mState == State.Normal) {
			boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (landscape != mIsFullScreen) {
				setFullScreen(landscape);
			}
		}
		// Posted so the surface is refitted after layout has given this view its new size.
		post(new Runnable() {
			@Override
			public void run() {
				fitVideoSize();
			}
		});
	}

	private void setFullScreen(boolean fullScreen) {
		mIsFullScreen = fullScreen;
		updateFullScreenIcon();
		if (mOnEnterOrExitFullScreenListener != null) {
			if (fullScreen) {
				mOnEnterOrExitFullScreenListener.onEnterFullScreen();
			} else {
				mOnEnterOrExitFullScreenListener.onExitFullScreen();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.video_play_pause:
				if (isPlaying()) {
					pause();
				} else {
					start();
				}
				break;
			case R.id.video_full_screen:
				if (mState == State.FullScreen) {
					if (mActivity != null) {
						mActivity.finish();
					}
				} else {
					setFullScreen(!mIsFullScreen);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true on down makes the gesture's move and up events come here.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = event.getY();
				mIsDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				// Brightness follows a vertical drag on the left half, one step per 1/255 of the
				// height.
				float deltaY = mLastY - event.getY();
				float height = getHeight();
				// Example: with a height of 510 px, a step needs a move of at least 2 px, since 2
				// / 510 * 255 = 1. Smaller moves add up, because mLastY stays put until a step is
				// taken.
				if (mLightnessController != null && height > 0 && event.getX() < getWidth() / 2
						&& Math.abs(deltaY) / height * 255f >= 1) {
					mIsDragging = true;
					if (deltaY > 0) {
						mLightnessController.lightUp(this, deltaY, height);
					} else {
						mLightnessController.lightDown(this, -deltaY, height);
					}
					mLastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!mIsDragging) {
					// A tap shows or hides the title bar and the controller.
					int visibility = mController.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
					mController.setVisibility(visibility);
					mTitleBar.setVisibility(visibility);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPrepared = true;
		int duration = mp.getDuration();
		// The seek bar counts in ms, like the player. A negative duration, which MediaPlayer
		// returns when none is known, gives a max of 0.
		mSeekBar.setMax(Math.max(duration, 0));
		mDuration.setText(formatTime(duration));
		if (mVideoPlayCallback != null) {
			mVideoPlayCallback.onPrepared(mp);
		}
		// Example: a start of 90000 in a 60000 ms video is ignored, and playback begins at 0.
		if (mStartPosition > 0 && mStartPosition < duration) {
			mp.seekTo(mStartPosition);
		}
		start();
		if (mVideoPlayCallback != null) {
			mVideoPlayCallback.onPlay(mp);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mIsCompleted = true;
		removeCallbacks(mProgressUpdater);
		// Fills the seek bar, because the last refresh may have been up to 500 ms short of the
		// end.
		mSeekBar.setProgress(mSeekBar.getMax());
		updatePlayPauseIcon();
		if (mVideoPlayCallback != null) {
			mVideoPlayCallback.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mIsPrepared = false;
		removeCallbacks(mProgressUpdater);
		updatePlayPauseIcon();
		// The callback decides first. A toast is shown only when there is no callback or it
		// returns false. Returning true tells MediaPlayer the error is handled, so onCompletion
		// does not follow it.
		boolean handled = mVideoPlayCallback != null && mVideoPlayCallback.onError(mp, what, extra);
		if (!handled) {
			Toast.makeText(getContext(), "视频播放失败", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		fitVideoSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted so the surface's new layout params are applied after the current layout pass.
		post(new Runnable() {
			@Override
			public void run() {
				fitVideoSize();
			}
		});
	}

	/**
	 * Centers the surface at the video's aspect ratio inside this view.
	 */
	private void fitVideoSize() {
		int w = getWidth();
		int h = getHeight();
		if (mVideoWidth <= 0 || mVideoHeight <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int surfaceW = w;
		// Fits the width first, with long math so the product cannot overflow. A 1280x720 video
		// gives 1080x607 in a 1080x1920 view. In a 1920x1000 view the height of 1080 exceeds 1000,
		// so the surface becomes 1777x1000.
		int surfaceH = (int) ((long) w * mVideoHeight / mVideoWidth);
		if (surfaceH > h) {
			surfaceH = h;
			surfaceW = (int) ((long) h * mVideoWidth / mVideoHeight);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceW, surfaceH, Gravity.CENTER);
		mSurfaceView.setLayoutParams(params);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags update the label here. During playback the updater sets it.
		if (fromUser) {
			mPosition.setText(formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the updater so it does not pull the thumb back while the user drags.
		removeCallbacks(mProgressUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (isPrepared()) {
			mIsCompleted = false;
			// Clearing mIsCompleted lets getCurrentPosition report the new position. The updater
			// restarts only when playing, since a paused player does not advance.
			mMediaPlayer.seekTo(seekBar.getProgress());
			if (mMediaPlayer.isPlaying()) {
				post(mProgressUpdater);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Remembered so that a player created later in play can use it.
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is detached from the destroyed surface. surfaceCreated attaches the next one.
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while playing, so the loop ends by itself after pause,
			// completion or an error.
			if (isPlaying()) {
				int position = mMediaPlayer.getCurrentPosition();
				mSeekBar.setProgress(position);
				mPosition.setText(formatTime(position));
				postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	private void updatePlayPauseIcon() {
		mPlayPauseBtn.setImageResource(isPlaying() ? R.drawable.video_btn_pause : R.drawable.video_btn_play);
	}

	private void updateFullScreenIcon() {
		boolean full = mState == State.FullScreen || mIsFullScreen;
		mFullScreenBtn.setImageResource(full ? R.drawable.video_btn_exit_full_screen : R.drawable.video_btn_full_screen);
	}

	/**
	 * mm:ss, or h:mm:ss from an hour up.
	 */
	private static String formatTime(int ms) {
		// Example: 3725000 ms is 3725 s, shown as 1:02:05. 65000 ms is shown as 01:05, and a
		// negative value as 00:00.
		int seconds = Math.max(ms, 0) / 1000;
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}
}
