/*
 * Wraps an IjkMediaPlayer in a SurfaceView. Setting a URI queues a task on one shared worker
 * thread, which releases any current player, builds and configures a new one, and starts
 * asynchronous preparation. When preparation ends, the prepared callback binds this view's surface
 * and starts playback. The private listeners forward player events to the callbacks registered
 * through the setters, and onMeasure sizes the surface by the chosen scale mode. stop queues a
 * release without a rebuild on the same worker, while pause and the controller callbacks act on
 * the current player from the calling thread.
 */
package com.rendavia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends SurfaceView {

	/**
	 * These are the modes onMeasure reads; a value other than these four leaves the view at the
	 * video's own size.
	 */
	public static final int SCREENSCALE_FULLSCREEN = 0;
	public static final int SCREENSCALE_WIDECREEN = 1;
	public static final int SCREENSCALE_NARROWSCREEN = 2;
	public static final int SCREENSCALE_ORIGINESCREEN = 3;
	private SurfaceHolder holder;
	protected int videoWidth;
	protected int videoHeight;
	private int screenScale = SCREENSCALE_FULLSCREEN;
	private MediaController mMediaController;
	// IjkPlayer
	private volatile IjkMediaPlayer ijkPlayer;
	// One worker runs the release and stop tasks in call order, so only one touches ijkPlayer.
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Callbacks set by the caller; each may be null, and the forwarding listeners check before
	 * calling.
	 */
	protected IMediaPlayer.OnInfoListener ijkOnInfoListener;
	private IMediaPlayer.OnErrorListener ijkOnErrorListener;
	private IMediaPlayer.OnCompletionListener ijkOnCompletionListener;
	private IMediaPlayer.OnPreparedListener ijkOnPreparedListener;
	private IMediaPlayer.OnBufferingUpdateListener ijkOnBufferingUpdateListener;
	private String mURI;
	private int mBufferingPercent;

	// Ijk Listener
	private IMediaPlayer.OnInfoListener ijkInfoListener = new IMediaPlayer.OnInfoListener() {
		// Returns true whatever the caller's listener returns, so the player treats every info
		// event as handled.
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			if (ijkOnInfoListener != null) {
				ijkOnInfoListener.onInfo(mp, what, extra);
			}
			return true;
		}
	};

	private IMediaPlayer.OnErrorListener ijkErrorListener = new IMediaPlayer.OnErrorListener() {

		// Likewise reports every error as handled, whatever the caller's listener returns.
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			if (ijkOnErrorListener != null) {
				ijkOnErrorListener.onError(mp, what, extra);
			}
			return true;
		}
	};

	private IMediaPlayer.OnCompletionListener ijkCompletionListener = new IMediaPlayer.OnCompletionListener() {
		// Hides the controller before passing completion on.
		public void onCompletion(IMediaPlayer mp) {
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (ijkOnCompletionListener != null) {
				ijkOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private IMediaPlayer.OnPreparedListener ijkPreparedListener = new IMediaPlayer.OnPreparedListener() {

		// Stores the video size for the original-size mode, binds the surface and starts playback;
		// any exception here is swallowed, so a failed start triggers no callback.
		public void onPrepared(IMediaPlayer mp) {
			try {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				holder = getHolder();
				mp.setDisplay(holder);
				mp.start();
				mp.setScreenOnWhilePlaying(true);
				if (ijkOnPreparedListener != null) {
					ijkOnPreparedListener.onPrepared(mp);
				}
			} catch (Exception e) {
			}
		}
	};

	private IMediaPlayer.OnBufferingUpdateListener ijkBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			// Kept so the controller's getBufferPercentage can answer without querying the player.
			mBufferingPercent = percent;
			if (ijkOnBufferingUpdateListener != null) {
				ijkOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		ijkOnInfoListener = listener;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		ijkOnErrorListener = listener;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		ijkOnCompletionListener = listener;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		ijkOnPreparedListener = listener;
	}

	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		ijkOnBufferingUpdateListener = listener;
	}

	public IjkVideoView(Context context) {
		super(context);
	}

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IjkVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoURI(String uri) {
		setVideoURI(uri, true);
	}

	/**
	 * The flag is not read. The URI is stored first because the queued task reads mURI when it
	 * runs, not when it is queued.
	 */
	public void setVideoURI(String uri, boolean ijkEnabled) {
		try {
			mURI = uri;
			release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a full restart: the task releases the current player (stopping it first if it is
	 * playing), then creates a new one for mURI. Tasks run one at a time in call order, so two
	 * quick calls end with a player for the last stored URI.
	 */
	public void release() {
        worker.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (ijkPlayer != null) {
                        if (ijkPlayer.isPlaying()) {
                            ijkPlayer.stop();
                            ijkPlayer.release();
                            ijkPlayer = null;
                        } else {
                            ijkPlayer.release();
                            ijkPlayer = null;
                        }
                    }
                } catch (Exception e) {
                    // A failed stop or release still drops the reference, so a fresh player is
                    // built below.
                    ijkPlayer = null;
                }

                try {
                    ijkPlayer = new IjkMediaPlayer();
                    // For URIs starting with "rtsp", these options make RTSP use TCP; if mURI is
                    // null this line throws, and the catch leaves the new player unconfigured and
                    // unprepared.
                    if (mURI.startsWith("rtsp")) {
                        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1);
                        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
                        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp");
                    }

                    // 视频丢帧（解码较慢）
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
                    ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
                    // IjkInfoListener
                    ijkPlayer.setOnInfoListener(ijkInfoListener);
                    // IjkErrorListener
                    ijkPlayer.setOnErrorListener(ijkErrorListener);
                    // IjkCompletionListener
                    ijkPlayer.setOnCompletionListener(ijkCompletionListener);
                    // IjkPreparedListener
                    ijkPlayer.setOnPreparedListener(ijkPreparedListener);
                    // IjkBufferingUpdateListener
                    ijkPlayer.setOnBufferingUpdateListener(ijkBufferingUpdateListener);
                    ijkPlayer.setDataSource(mURI);
                    // Returns at once; playback starts later in ijkPreparedListener.
                    ijkPlayer.prepareAsync();
                } catch (Exception e) {
                }
            }
        });
	}

	public void setScreenScale(int screenScale) {
		this.screenScale = screenScale;
		// requestLayout makes the system run onMeasure again with the new mode.
		requestLayout();// 调用onMeasure
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a default of 0, an UNSPECIFIED spec gives 0, while AT_MOST and EXACTLY give the
		// spec's size.
		int screenwidth = getDefaultSize(0, widthMeasureSpec);
		int screenheight = getDefaultSize(0, heightMeasureSpec);
		// videoWidth and videoHeight keep the video's own size for the original-size mode.
		int width = videoWidth;
		int height = videoHeight;
		switch (screenScale) {
		// 全屏
		case SCREENSCALE_FULLSCREEN:

			width = screenwidth;
			height = screenheight;
			break;

		// 适应屏幕
		case SCREENSCALE_WIDECREEN:
			width = screenwidth;
			// A fixed 16:9 derived from the width: 1920 wide gives 1080 high, whatever the screen
			// height.
			height = width * 9 / 16;
			break;

		// 偏向
		case SCREENSCALE_NARROWSCREEN:
			height = screenheight;
			// A fixed 4:3 derived from the height: 1080 high gives 1440 wide, which may exceed the
			// screen width.
			width = height * 4 / 3;
			break;

		case SCREENSCALE_ORIGINESCREEN:
			// Before the first prepare the video size is unknown, so the view falls back to
			// filling the screen.
			if (videoWidth == 0 || videoHeight == 0) {
				width = screenwidth;
				height = screenheight;
			} else {
				// compare aspect ratios without integer division
				if ((long) videoWidth * screenheight > (long) videoHeight * screenwidth) {
					height = videoHeight * screenwidth / videoWidth;
					width = screenwidth;
				} else {
					width = videoWidth * screenheight / videoHeight;
					height = screenheight;
				}

			}
			break;
		}
		setMeasuredDimension(width, height);
	}

	public void setMediaController(MediaController controller) {
		// Hides the previous controller so it doesn't stay on screen once replaced.
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		if (mMediaController != null) {
			// The control reads the ijkPlayer field on every call, so it follows the player after
			// each rebuild and gives 0, -1 or false while none exists.
			MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {

				public boolean canPause() {
					return true;
				}

				public boolean canSeekBackward() {
					return true;
				}

				public boolean canSeekForward() {
					return true;
				}

				public int getAudioSessionId() {
					return ijkPlayer != null ? ijkPlayer.getAudioSessionId() : 0;
				}

				public int getBufferPercentage() {
					return mBufferingPercent;
				}

				public int getCurrentPosition() {
					return ijkPlayer != null ? (int) ijkPlayer.getCurrentPosition() : 0;
				}

				public int getDuration() {
					return ijkPlayer != null ? (int) ijkPlayer.getDuration() : -1;
				}

				public boolean isPlaying() {
					try {
						return ijkPlayer != null ? ijkPlayer.isPlaying() : false;
					} catch (Exception e) {
					}
					return false;
				}

				public void seekTo(int pos) {
					if (ijkPlayer != null) {
						ijkPlayer.seekTo(pos);
					}
				}

				public void start() {
					if (ijkPlayer != null) {
						ijkPlayer.start();
					}
				}

				public void pause() {
					if (ijkPlayer != null) {
						ijkPlayer.pause();
					}
				}
			};
			mMediaController.setMediaPlayer(mediaPlayerControl);
			// Anchors to the parent when it is a View, so the controller is placed against the
			// container.
			mMediaController.setAnchorView(this.getParent() instanceof View ? (View) this.getParent() : this);
			// Reflects whether playback is running at the moment of this call.
			mMediaController.setEnabled(ijkPlayer != null && ijkPlayer.isPlaying());
			mMediaController.show();
		}
	}

    /**
     * Queued on the same worker, so it runs after any pending restart and leaves no player; a
     * later setVideoURI builds a new one.
     */
    public void stop() {
        worker.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (ijkPlayer != null){
                        ijkPlayer.release();
                        ijkPlayer = null;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the worker; it does nothing when there is no player or it
     * isn't playing, and exceptions are swallowed.
     */
    public void pause() {
        try {
            if (ijkPlayer != null && ijkPlayer.isPlaying()) {
                ijkPlayer.pause();
            }
        } catch (Exception e) {
        }
    }
}
