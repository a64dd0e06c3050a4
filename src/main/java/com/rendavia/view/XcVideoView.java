package com.rendavia.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The system decoder's view (智能解码): android.media.MediaPlayer through VideoView, with
 * IjkVideoView's screen scale modes.
 */
public class XcVideoView extends VideoView {

	private int screenScale = IjkVideoView.SCREENSCALE_FULLSCREEN;
	private int mBufferingPercent;
	private MediaPlayer.OnBufferingUpdateListener xcOnBufferingUpdateListener;

	private MediaPlayer.OnBufferingUpdateListener xcBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mBufferingPercent = percent;
			if (xcOnBufferingUpdateListener != null) {
				xcOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	public XcVideoView(Context context) {
		super(context);
	}

	public XcVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XcVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// VideoView has no buffering listener of its own: it is set on the player once prepared.
	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.setOnBufferingUpdateListener(xcBufferingUpdateListener);
				listener.onPrepared(mp);
			}
		});
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		xcOnBufferingUpdateListener = listener;
	}

	@Override
	public int getBufferPercentage() {
		return mBufferingPercent;
	}

	public void setVideoURI(String uri) {
		setVideoURI(Uri.parse(uri));
		start();
	}

	public void setScreenScale(int screenScale) {
		this.screenScale = screenScale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screenwidth = getDefaultSize(0, widthMeasureSpec);
		int screenheight = getDefaultSize(0, heightMeasureSpec);
		switch (screenScale) {
		case IjkVideoView.SCREENSCALE_WIDECREEN:
			setMeasuredDimension(screenwidth, screenwidth * 9 / 16);
			break;
		case IjkVideoView.SCREENSCALE_NARROWSCREEN:
			setMeasuredDimension(screenheight * 4 / 3, screenheight);
			break;
		// VideoView's own measure fits the video's aspect ratio, or the screen while it is unknown
		case IjkVideoView.SCREENSCALE_ORIGINESCREEN:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			break;
		default:
			setMeasuredDimension(screenwidth, screenheight);
			break;
		}
	}

	// Attached and shown at once, as IjkVideoView does: VideoView alone attaches it only to an
	// open player and shows it only on a touch.
	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		if (controller != null) {
			controller.setMediaPlayer(this);
			controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
			controller.show();
		}
	}

	public void stop() {
		stopPlayback();
	}
}
