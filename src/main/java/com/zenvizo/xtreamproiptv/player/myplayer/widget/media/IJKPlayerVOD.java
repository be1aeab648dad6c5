/*
 * Plays a video URI in a FrameLayout through an IJK media player and implements
 * MediaController.MediaPlayerControl so a controller can drive it. The constructor builds the
 * player and render callbacks before init adds a render view; once its surface exists, openVideo
 * creates the player, attaches the callbacks and prepares asynchronously, and onPrepared or
 * onSurfaceChanged start playback when targetState is 3. playState holds what the player has
 * reached and targetState what callers asked for. messageHandler handles four codes: progress
 * refresh, auto-hide, a pending seek and hiding gesture overlays. Overlay views live in the host
 * activity, so setViews must run before setVideoSource.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sketch.playerprime.R;
import com.zenvizo.xtreamproiptv.player.myplayer.services.MediaPlayerService;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;
import com.zenvizo.xtreamproiptv.utils.Numbers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import playback.PlayerStateListener;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

import static settings.AppPreferences.store;

public class IJKPlayerVOD extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * Aspect modes cycled by toggleAspectRatio; each value equals its index, so an index read from
     * the store can be passed to setAspectRatio directly.
     */
    private static final int[] aspectModes = {0, 1, 2, 3, 4, 5};
    /**
     * Error retries made since the last time updatePlaybackState saw state 2, 3 or 6; once it
     * reaches maxRetries the next error gives up instead of reopening.
     */
    public int retryCount = 0;
    public boolean debugFlag;
    public boolean trackingFlag;
    public boolean syncFlag;
    public boolean seekingFlag;
    public boolean fullscreenFlag;
    public boolean orientationFlag;
    public TextView subtitleView;
    /**
     * When true, dragging the seek bar seeks on every progress change and mutes the music stream
     * until the drag ends.
     */
    protected boolean seekWhileDragging;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; updateProgress and the refresh
     * loop leave the seek bar alone while it is set.
     */
    protected boolean trackingTouch;
    private final SeekBar.OnSeekBarChangeListener seekBarListener;
    StringBuilder timeBuilder;
    Formatter timeFormatter;
    String streamType;
    /**
     * messageHandler runs on the main looper and handles message codes 1 to 4; aspectHandler only
     * hides the aspect-ratio badge.
     */
    private Handler messageHandler, aspectHandler;
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnTimedTextListener timedTextListener;
    RenderView.RenderCallback renderCallback;
    private String logTag = "IJKPlayerVOD";
    private PlayerStateListener playerStateListener;
    private Uri uri;
    private Map<String, String> headers;
    private int screenWidth;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoSarNum;
    private int videoSarDen;
    private RenderView renderView;
    private RenderView.RenderHolder renderHolder = null;
    private IMediaPlayer mediaPlayer = null;
    private int videoRotation;
    private long prepareTimeMs;
    private long seekTimeMs;
    private ControllerView mediaController;
    /**
     * Player state as reached: 0 after release, 1 once prepareAsync is issued, 2 on prepared, 3
     * after start, 4 after pause, 5 on completion, -1 on error.
     */
    private int playState = 0;
    /**
     * Requested state; start and pause set it even when the player is not ready, so onPrepared and
     * onSurfaceChanged can honour a start requested earlier.
     */
    private int targetState = 0;
    /**
     * Index into aspectModes; setRenderView overwrites it with the stored index, so this starting
     * value is used only if no render view is ever set.
     */
    private int aspectIndex = 4;
    private boolean fullScreen;
    private boolean controlsShown;
    private int maxVolume;
    private boolean pauseAllowed = true;
    private boolean seekBackAllowed = true;
    private boolean seekForwardAllowed = true;
    /**
     * Stream volume captured at the first volume scroll of a gesture; -1 means not captured yet,
     * and onGestureEnd resets it so each swipe starts from the current volume.
     */
    private int startVolume = -1;
    private int bufferPercent;
    /**
     * Seek target in milliseconds applied by message 3; -1 means nothing is pending.
     */
    private long pendingSeekMs = -1L;
    /**
     * Position to seek to once the player is ready; seekTo stores it when the player is not ready
     * and sets it to 0 once a seek is actually issued.
     */
    private int seekPosition;
    private GestureDetector gestureDetector;
    /**
     * Position used by updateProgress instead of the player position while progressMode is true.
     */
    private int seekbarPosition;
    private View touchBox;
    private AudioManager audioManager;
    /**
     * Auto-hide delay for the controls, used by showControls callers after taps, drags and state
     * changes.
     */
    private int hideDelayMs = 7000;
    private int windowIndex = 0;
    private IMediaPlayer.OnCompletionListener completionCallback;
    private Activity activity;
    private int maxRetries = 5;
    private Handler delayHandler;
    /**
     * Window brightness captured at the first brightness scroll of a gesture; -1 means not
     * captured, reset by onGestureEnd.
     */
    private float brightnessLevel = -1;
    private Context appContext;
    /**
     * Per-type flags reset at the start of each setupTrackMenu call so each radio group gets one
     * Disable button.
     */
    private Boolean videoDisableAdded = false, audioDisableAdded = false, subtitleDisableAdded = false;
    private Boolean videoFound = false, audioFound = false, subtitleFound = false;
    private int aspectRatio;
    private boolean pendingHide = false;
    /**
     * Player view passed in setViews; the seek bar, progress loop and fullscreen flags all go
     * through it rather than through this instance.
     */
    private IJKPlayerVOD playerView;
    private boolean progressMode = false;
    private SeekBar seekBar;
    private TextView timeText;
    private IMediaPlayer.OnInfoListener infoCallback;
    private IMediaPlayer.OnPreparedListener preparedCallback;
    private IMediaPlayer.OnErrorListener errorCallback;
    /**
     * Candidate render types; initRenderType refills it and renderIndex picks the entry.
     */
    private List<Integer> renderTypes = new ArrayList<>();
    private int renderIndex = 0;
    private int selectedRender = 0;
    private boolean hardwareDecode = false;
    private ViewHelper overlay;

    /**
     * All listeners and the render callback are built before init runs, because init calls
     * setRender, which registers renderCallback with the new render view; calling init first would
     * register null.
     */
    public IJKPlayerVOD(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            // Formats milliseconds as two-digit fields, e.g. 3725000 ms is 3725 s, giving 1 h 2
            // min 5 s and "01:02:05"; 65000 ms gives "01:05".
            private String formatProgress(long ms) {
                int totalSeconds = (int) (ms / 1000L);
                int seconds = totalSeconds % 60;
                int minutes = totalSeconds / 60 % 60;
                int hours = totalSeconds / 3600;
                return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        : String.format("%02d:%02d", minutes, seconds);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress updates from updateProgress are ignored, so only the
                // user's drag moves the displayed time.
                if (!fromUser)
                    return;
                if (mediaPlayer == null)
                    return;
                overlay.findView(R.id.app_video_status).hide();
                long dur = playerView.getDuration();
                // The seek bar max is 1000 (set in openVideo), so progress is per mille of the
                // duration: duration 600000 ms at progress 250 gives 150000 ms.
                int newPos = (int) (dur * (progress * 1. / 1000));
                String draggedTime = formatProgress(newPos);
                if (seekWhileDragging)
                    playerView.seekTo(newPos);
                IJKPlayerVOD.this.timeText.setText(draggedTime + "/" + formatTime(playerView.getDuration()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(logTag, "onStartTrackingTouch()");

                trackingTouch = true;
                // Controls stay up for an hour while dragging; showControls itself posts message
                // 1, so it is removed at once to stop the refresh loop from moving the thumb under
                // the finger.
                showControls(3600 * 1000);
                messageHandler.removeMessages(1);
                if (seekWhileDragging)
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(logTag, "onStopTrackingTouch()");
                if (mediaPlayer == null)
                    return;
                long dur = playerView.getDuration();
                // The final seek uses the thumb's per-mille position, computed the same way as
                // during the drag.
                playerView.seekTo((int) (dur * (seekBar.getProgress() * 1. / 1000)));
                Log.i(logTag, "seeked()");
                showControls(hideDelayMs);
                messageHandler.removeMessages(1);
                // Unmutes even when seekWhileDragging was false, then restarts the progress loop
                // one second later after trackingTouch is cleared.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                trackingTouch = false;
                messageHandler.sendEmptyMessageDelayed(1, 1000);
            }
        };
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1 refreshes progress, 2 hides the controls, 3 applies pendingSeekMs, 4 hides the
                // volume, brightness and fast-forward overlays.
                switch (msg.what) {
                    case 1:
                        // Reads streamType, which is set by setVideoSource; live streams skip the
                        // progress refresh.
                        if (!streamType.equals("live")) {
                            updateProgress();
                            // Reschedules itself every 300 ms only while the controls are shown
                            // and no drag is in progress; otherwise the loop stops until
                            // showControls or a drag end posts message 1 again.
                            if (!IJKPlayerVOD.this.trackingTouch && controlsShown) {
                                msg = IJKPlayerVOD.this.messageHandler.obtainMessage(1);
                                IJKPlayerVOD.this.messageHandler.sendMessageDelayed(msg, 300);
                                updatePlayPauseButton();
                            }
                        }
                        break;
                    case 2:
                        hideControls(false);
                        break;
                    case 3:
                        // The pending seek is consumed once: reset to -1 after seeking so a
                        // repeated message 3 does nothing.
                        if (!streamType.equals("live") && pendingSeekMs >= 0) {
                            playerView.seekTo((int) pendingSeekMs);
                            pendingSeekMs = -1L;
                        }
                        break;
                    case 4:
                        overlay.findView(R.id.app_video_volume_box).hide();
                        overlay.findView(R.id.app_video_brightness_box).hide();
                        overlay.findView(R.id.ll_fast_forward).hide();
                        break;
                }
            }
        };

        this.videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                // Reads the size and sample aspect from the player rather than the callback
                // arguments.
                IJKPlayerVOD.this.videoWidth = mp.getVideoWidth();
                IJKPlayerVOD.this.videoHeight = mp.getVideoHeight();
                IJKPlayerVOD.this.videoSarNum = mp.getVideoSarNum();
                IJKPlayerVOD.this.videoSarDen = mp.getVideoSarDen();
                // A zero width or height is ignored, leaving the render view's previous size in
                // place.
                if (IJKPlayerVOD.this.videoWidth != 0 && IJKPlayerVOD.this.videoHeight != 0) {
                    if (renderView != null) {
                        renderView.setVideoSize(videoWidth, videoHeight);
                        renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    }

                    requestLayout();
                }
            }
        };

        this.preparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Records when preparation finished and marks playState 2, which makes
                // isPlayerReady true so the seekTo and start calls below take effect.
                prepareTimeMs = System.currentTimeMillis();
                playState = 2;
                if (preparedCallback != null) {
                    preparedCallback.onPrepared(mediaPlayer);
                }

                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }

                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // A position stored by seekTo before preparation is applied here; seekTo then
                // clears seekPosition because the player is now ready.
                int seekToPosition = seekPosition;
                if (seekToPosition != 0) {
                    seekTo(seekToPosition);
                }

                if (videoWidth != 0 && videoHeight != 0) {
                    if (renderView != null) {
                        renderView.setVideoSize(videoWidth, videoHeight);
                        renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                        // Starts now only if the render view does not fix the video size or the
                        // surface already matches it; otherwise onSurfaceChanged starts once the
                        // surface reaches the video size.
                        if (!renderView.isVideoFixed() || surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                            if (targetState == 3) {
                                start();
                                if (mediaController != null) {
                                    mediaController.show();
                                }
                            } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0) && mediaController != null) {
                                mediaController.show(0);
                            }
                        }
                    }
                } else if (targetState == 3) {
                    start();
                }

            }
        };

        this.completionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Both states become 5, so a later surface change does not restart playback.
                playState = 5;
                targetState = 5;
                if (mediaController != null) {
                    mediaController.hide();
                }

                if (playerStateListener != null) {
                    playerStateListener.onPlaybackEnded();
                }

                if (completionCallback != null) {
                    completionCallback.onCompletion(mediaPlayer);
                }
            }
        };
        this.infoListener = new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
                // The external info listener runs first and its return value is ignored; this
                // listener always returns true.
                if (infoCallback != null) {
                    infoCallback.onInfo(mp, arg1, arg2);
                }

                switch (arg1) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Buffering start and open input map to state 1, which only shows the
                        // loading indicator.
                        updatePlaybackState(1);
                        Log.d(logTag, "MEDIA_INFO_BUFFERING_START:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        updatePlaybackState(6);
                        Log.d(logTag, "MEDIA_INFO_BUFFERING_END:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                        Log.d(logTag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        Log.d(logTag, "MEDIA_INFO_BAD_INTERLEAVING:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        Log.d(logTag, "MEDIA_INFO_NOT_SEEKABLE:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        // Video and audio rendering start both map to state 2, so for a stream
                        // with both, the stored track choices are checked on each event.
                        updatePlaybackState(2);
                        Log.d(logTag, "MEDIA_INFO_VIDEO_RENDERING_START:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                        updatePlaybackState(2);
                        Log.d(logTag, "MEDIA_INFO_AUDIO_RENDERING_START:");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        Log.d(logTag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_OPEN_INPUT:
                        updatePlaybackState(1);
                        Log.d(logTag, "MEDIA_INFO_OPEN_INPUT:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                        Log.d(logTag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                        Log.d(logTag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                        // Rotation is kept so setRenderView can apply it to a render view created
                        // later.
                        videoRotation = arg2;
                        Log.d(logTag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                        if (renderView != null)
                            renderView.setVideoRotation(arg2);
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        Log.d(logTag, "MEDIA_INFO_METADATA_UPDATE:");
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        this.errorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(logTag, "Error: " + what + "," + extra);
                // Both states become -1, so isPlayerReady is false until a retry reopens the
                // player; updatePlaybackState(-1) schedules that retry or gives up.
                playState = -1;
                targetState = -1;
                if (mediaController != null) {
                    mediaController.hide();
                }

                updatePlaybackState(-1);
                if (errorCallback != null) {
                    errorCallback.onError(mediaPlayer, what, extra);
                }

                // Returning true reports the error as handled to the player.
                return true;
            }
        };

        this.bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                // Stored as 0 to 100; updateProgress multiplies it by 10 to fit the 0 to 1000 seek
                // bar.
                IJKPlayerVOD.this.bufferPercent = percent;
            }
        };

        this.seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                IJKPlayerVOD.this.seekTimeMs = System.currentTimeMillis();
            }
        };

        this.timedTextListener = new IMediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText) {
                // A null cue hides the subtitle line.
                if (ijkTimedText == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    // Only these five literal style tags are removed; any other markup in the cue
                    // is shown as text.
                    String text = ijkTimedText.getText().replace("{\\b1}", "").replace("{\\b0}", "").replace("{\\i1}", "").replace("{\\i0}", "").replace("{\\c}", "");
                    try {
                        // The size is re-read from the store for every cue so a changed setting
                        // applies without reopening; a failure leaves the previous size and the
                        // cue is still shown.
                        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, store.getSubtitleSize());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(text);
                }
            }
        };

        this.renderCallback = new RenderView.RenderCallback() {
            @Override
            public void onSurfaceChanged(RenderView.RenderHolder holder, int format, int w, int h) {
                // Callbacks from a render view that setRenderView has already replaced are
                // ignored.
                if (holder.getRenderView() != renderView) {
                    Log.e(logTag, "onSurfaceChanged: unmatched render callback\n");
                    return;
                }

                surfaceWidth = w;
                surfaceHeight = h;
                // Starts only when a start was requested and the surface matches the video size
                // for fixed-size render views, applying any stored seek first.
                boolean isValidState = targetState == 3;
                boolean hasValidSize = !renderView.isVideoFixed() || videoWidth == w && videoHeight == h;
                if (mediaPlayer != null && isValidState && hasValidSize) {
                    if (seekPosition != 0) {
                        seekTo(seekPosition);
                    }

                    start();
                }
            }

            @Override
            public void onSurfaceDestroyed(RenderView.RenderHolder holder) {
                if (holder.getRenderView() != renderView) {
                    Log.e(logTag, "onSurfaceDestroyed: unmatched render callback\n");
                    return;
                }
                // Dropping the holder and detaching the display stops the player drawing to a
                // destroyed surface.
                renderHolder = null;
                clearDisplay();
            }

            @Override
            public void onSurfaceCreated(RenderView.RenderHolder holder, int width, int height) {
                if (holder.getRenderView() != renderView) {
                    Log.e(logTag, "onSurfaceCreated: unmatched render callback\n");
                    return;
                }
                // A new surface either rebinds the existing player or, with none, opens the video;
                // this is how a setVideoSource call made before the surface existed eventually
                // opens the stream.
                renderHolder = holder;
                if (mediaPlayer != null) {
                    bindDisplay(mediaPlayer, renderHolder);
                } else {
                    openVideo();
                }
            }
        };
        this.aspectRatio = aspectModes[0];

        init(context);
    }

    /**
     * Ready means a player exists and has passed preparation: states 2, 3, 4 and 5 are ready, -1,
     * 0 and 1 are not.
     */
    private boolean isPlayerReady() {
        return mediaPlayer != null && playState != -1 && playState != 0 && playState != 1;
    }

    /**
     * percent is the vertical drag since touch down as a fraction of the view height (upward
     * positive), added to the brightness captured at the gesture start. A window value of 0 or
     * below becomes 0.5, so with that baseline a 30% upward drag gives 0.8 and shows "80%"; the
     * result is clamped to 0.01 to 1.0.
     */
    private void adjustBrightness(float percent) {
        if (activity != null) {
            if (brightnessLevel < 0) {
                brightnessLevel = activity.getWindow().getAttributes().screenBrightness;
                if (brightnessLevel <= 0.00f) brightnessLevel = 0.50f;
                else if (brightnessLevel < 0.01f) brightnessLevel = 0.01f;
            }
            Log.d(IJKPlayerVOD.class.getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);
            overlay.findView(R.id.app_video_volume_box).hide();
            overlay.findView(R.id.app_video_brightness_box).show();
            WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
            lpa.screenBrightness = brightnessLevel + percent;
            if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
            else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
            overlay.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
            activity.getWindow().setAttributes(lpa);
        }
    }

    /**
     * Adds percent of the maximum volume to the volume captured at the gesture start: maxVolume
     * 15, start 5 and percent 0.4 give (int)6 + 5 = 11, shown as 73%. The index is clamped to
     * 0..maxVolume, 0 shows "off" with the muted icon, and any exception is logged and ignored.
     */
    private void adjustVolume(float percent) {
        try {
            if (audioManager != null) {
                if (startVolume == -1) {
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (startVolume < 0) startVolume = 0;
                }
                // Forced hide of the controls on every volume step so they do not cover the volume
                // box.
                hideControls(true);
                int index = (int) (percent * maxVolume) + startVolume;
                if (index > maxVolume) index = maxVolume;
                else if (index < 0) index = 0;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                int i = (int) ((index * 1.0 / maxVolume) * 100);
                String s = i + "%";
                if (i == 0) s = "off";
                overlay.findView(R.id.app_video_volume_icon).setImageRes(i == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
                overlay.findView(R.id.app_video_brightness_box).hide();
                overlay.findView(R.id.app_video_volume_box).show();
                overlay.findView(R.id.app_video_volume).setText(s).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a touch release the gesture detector did not consume. Clearing the baselines makes
     * the next swipe re-read volume and brightness; a pending seek is applied at once; the
     * overlays hide 500 ms later, replacing any earlier hide request.
     */
    private void onGestureEnd() {
        startVolume = -1;
        brightnessLevel = -1;
        if (pendingSeekMs >= 0) {
            messageHandler.removeMessages(3);
            messageHandler.sendEmptyMessage(3);
        }

        messageHandler.removeMessages(4);
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Hides controls, loading and status views and reports the controls as hidden to the listener.
     */
    private void hideOverlays() {
        overlay.findView(R.id.controls).hide();
        overlay.findView(R.id.app_video_loading).hide();
        overlay.findView(R.id.app_video_status).hide();
        notifyControlsState(false);
        hideControlsNow();
    }

    /**
     * Takes whatever player the service currently holds, possibly none; the hardware-decode flag
     * is cached here while createPlayer reads the store again.
     */
    private void initPlayer() {
        hardwareDecode = store.isHardwareDecodeEnabled();
        MediaPlayerService.bind(getContext());
        mediaPlayer = MediaPlayerService.getPlayer();
    }

    /**
     * The list is cleared and then refilled with type 1 only, so renderIndex 0 always selects
     * TextureRenderView.
     */
    private void initRenderType() {
        renderTypes.clear();
        if (renderTypes.isEmpty()) renderTypes.add(1);

        setRender(selectedRender = renderTypes.get(renderIndex));
    }

    public void deselectTrack(int trackStream) {
        TrackUtil.deselectTrack(mediaPlayer, trackStream);
    }

    /**
     * Empty or null languages are shown as "und".
     */
    private String normalizeLanguage(String language) {
        return TextUtils.isEmpty(language) ? "und" : language;
    }

    /**
     * Refreshes the seek bar and time text and returns the position used, or 0 when skipped. While
     * dragging nothing changes; a pending hide consumes one tick to force-hide the controls. In
     * progressMode the stored seekbar position is used and the player is seeked to it on each
     * tick. Position 90000 with duration 600000 sets progress 150; duration 0 shows "Live".
     */
    private int updateProgress() {
        if (trackingTouch) return 0;
        if (pendingHide) {
            hideControls(true);
            pendingHide = false;
            return 0;
        }
        int seekToPosition;
        if (playerView.getProgress()) {
            seekToPosition = playerView.getCurrentPositionSeekbar();
            playerView.seekTo(seekToPosition);
        } else
            seekToPosition = playerView.getCurrentPosition();

        int duration = playerView.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                long pos = 1000L * seekToPosition / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = playerView.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (duration == 0)
            timeText.setText("Live");
        else
            timeText.setText(formatTime(seekToPosition) + "/" + formatTime(duration));

        return seekToPosition;
    }


    /**
     * The video view is hidden while the status text is shown; states 2 and 6 show it again.
     */
    private void showStatusText(final String labelText) {
        overlay.findView(R.id.video_view).hide();
        overlay.findView(R.id.app_video_status).show();
        overlay.findView(R.id.app_video_status_text).setText(labelText);
    }

    // States: -1 error, 1 buffering, 2 rendering started, 3 playing, 4 paused, 6 buffering ended.
    private void updatePlaybackState(int state) {
        // Error path: after maxRetries errors playback is abandoned with a status message;
        // otherwise the position is saved and the stream is reopened after a delay.
        if (state == -1) {
            if (retryCount >= maxRetries) {
                hideOverlays();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                releaseMedia();
            } else {
                // Only positions above 100 ms are saved, so an error at the very start leaves the
                // stored position as it was.
                long position = mediaPlayer.getCurrentPosition();
                if (position > 100) {
                    store.savePosition(position);
                }
                // The retry runs 3 s later on delayHandler (cancelled by clearDelayedMessages).
                // With maxRetries 5, errors at counts 0 to 4 each retry and toast "(1/5)" to
                // "(5/5)"; the next error gives up. openVideo does nothing without a surface, and
                // start sets targetState 3 so onPrepared starts the new player.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        hideOverlays();
                        MessageUtils.ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        openVideo();
                        start();
                    }
                }, 3000);
            }
        } else if (state == 1) {
            overlay.findView(R.id.app_video_loading).show();
        } else if (state == 3) {
            // Playing resets the retry count; in fullscreen the pause button takes key focus.
            retryCount = 0;
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
            if (fullScreen) overlay.findView(R.id.exo_pause).focus();
            overlay.findView(R.id.app_video_loading).hide();
        } else if (state == 6) {
            // End of buffering also counts as a successful recovery and brings the video view
            // back.
            retryCount = 0;
            overlay.findView(R.id.app_video_status).hide();
            overlay.findView(R.id.video_view).show();
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
            overlay.findView(R.id.app_video_loading).hide();
        } else if (state == 4) {
            // Paused shows the play button, focuses it in fullscreen and shows the controls with
            // auto-hide.
            overlay.findView(R.id.exo_play).show();
            overlay.findView(R.id.exo_pause).hide();
            if (fullScreen) overlay.findView(R.id.exo_play).focus();
            showControls(hideDelayMs);
        } else if (state == 2) {
            // Rendering has started, so the stored track choices are applied to the player's
            // current selection.
            int videoTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
            int audioTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            int subtitleTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            // Stored track: -2 keeps the current one, -1 deselects it, anything else selects that track.
            int subtitle = store.getSubtitleTrack();
            // Manual subtitles keep the current track on -2. In automatic mode -2 turns off any
            // subtitle the player chose itself, e.g. stored -2 with player track 3 deselects track
            // 3.
            if (store.isSubtitleManual()) {
                if (subtitle != -2 && subtitle != subtitleTrack) {
                    if (subtitle != -1) selectTrack(subtitle);
                    else deselectTrack(subtitleTrack);
                }
            } else {
                if (subtitle == -2) {
                    if (subtitleTrack != -1) deselectTrack(subtitleTrack);
                } else if (subtitle != subtitleTrack) {
                    if (subtitle != -1) selectTrack(subtitle);
                    else deselectTrack(subtitleTrack);
                }
            }
            // Audio and video follow the manual rule: -2 keeps the current track, -1 deselects it,
            // any other differing value is selected.
            int audio = store.getAudioTrack();
            if (audio != -2 && audio != audioTrack) {
                if (audio == -1) deselectTrack(audioTrack);
                else selectTrack(audio);
            }
            int video = store.getVideoTrack();
            if (video != -2 && video != videoTrack) {
                if (video == -1) deselectTrack(videoTrack);
                else selectTrack(video);
            }
            // After track handling the retry count is cleared, controls shown with auto-hide and,
            // for non-live streams, progress refreshed once.
            retryCount = 0;
            showControls(hideDelayMs);
            if (!streamType.equals("live")) {
                updateProgress();
            }
            overlay.findView(R.id.app_video_status).hide();
            overlay.findView(R.id.video_view).show();
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
            overlay.findView(R.id.app_video_loading).hide();
        }
    }

    /**
     * Reuses timeBuilder, which the Formatter appends to, so it is emptied first; both are created
     * in openVideo, which must run before this. 3725000 ms gives "1:02:05" (unpadded hours, unlike
     * formatProgress) and 65000 ms gives "01:05".
     */
    private String formatTime(int timeMillis) {
        int totalSeconds = timeMillis / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0
                ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void toggleControls() {
        if (mediaController.isShowing())
            mediaController.hide();
        else
            mediaController.show();
    }

    /**
     * Called on each openVideo, replacing the touch listener on the activity's video box. Events
     * the gesture detector consumes stop here; an unconsumed release ends the gesture, and
     * returning false leaves the view's own click handling in place.
     */
    private void setupTouchListener() {
        touchBox = activity.findViewById(R.id.app_video_box);
        touchBox.setClickable(true);
        touchBox.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent != null) {
                    if (gestureDetector.onTouchEvent(motionEvent)) return true;
                    if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        onGestureEnd();
                    }
                }
                return false;
            }
        });
    }

    /**
     * The buttons follow the player's actual playing flag, not playState.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            overlay.findView(R.id.exo_play).hide();
            overlay.findView(R.id.exo_pause).show();
        } else {
            overlay.findView(R.id.exo_pause).hide();
            overlay.findView(R.id.exo_play).show();
        }
    }

    /**
     * The controller anchors to the parent view when there is one and stays disabled until the
     * player is ready; onPrepared enables it later.
     */
    private void attachController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isPlayerReady());
        }
    }

    /**
     * A null holder detaches the display so the player stops drawing to a released surface.
     */
    private void bindDisplay(IMediaPlayer player, RenderView.RenderHolder holder) {
        if (player == null) {
            return;
        }
        if (holder == null) {
            player.setDisplay(null);
            return;
        }

        holder.bindToPlayer(player);
    }

    /**
     * The next progress tick (message 1) forces the controls hidden and clears the flag.
     */
    public void setPendingHide(boolean pendingHide) {
        this.pendingHide = pendingHide;
    }

    /**
     * Removes everything posted on delayHandler, including a scheduled error retry.
     */
    public void clearDelayedMessages() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    public void selectTrack(int trackStream) {
        TrackUtil.selectTrack(mediaPlayer, trackStream);
    }

    /**
     * Both handlers use the calling thread's looper, so this must run on a thread with one,
     * normally the main thread; the overlay helper looks views up in the given activity.
     */
    public void setViews(Activity activity, IJKPlayerVOD playerView, SeekBar seekBar, TextView textView, PlayerStateListener playerStateListener) {
        this.activity = activity;
        this.playerView = playerView;
        this.delayHandler = new Handler();
        this.seekBar = seekBar;
        this.timeText = textView;
        this.aspectHandler = new Handler();
        this.playerStateListener = playerStateListener;
        this.overlay = new ViewHelper(activity);
    }


    /**
     * Replaces the current stream: the old player is released and openVideo runs, which does
     * nothing until a surface exists, in which case onSurfaceCreated opens it later. The start
     * position is cast to int milliseconds and applied once the player is prepared.
     */
    public void setVideoSource(Uri videoUri, boolean fullVideo, long moviePosition, String streamType) {
        this.uri = videoUri;
        seekPosition = (int) moviePosition;
        fullScreen = fullVideo;
        this.streamType = streamType;
        releaseMedia();
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Shows the controls once, always refreshes the buttons and starts the progress loop, and
     * replaces any pending auto-hide. The hide message is obtained from delayHandler but sending
     * it through messageHandler makes messageHandler its target, so case 2 there handles it; a
     * delay of 0 keeps the controls up until hidden.
     */
    public void showControls(int delayMillis) {
        if (!controlsShown) {
            overlay.findView(R.id.controls).show();
            notifyControlsState(true);
            controlsShown = true;
        }
        updatePlayPauseButton();
        messageHandler.sendEmptyMessage(1);
        messageHandler.removeMessages(2);
        if (delayMillis != 0) {
            Message msg = delayHandler.obtainMessage(2);
            messageHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Forwards the visibility to the state listener, when one was given in setViews.
     */
    public void notifyControlsState(boolean visible) {
        controlsShown = true;
        if (playerStateListener != null) {
            playerStateListener.setControlsVisible(visible);
        }
    }

    /**
     * Fills three radio groups from getTrackInfo, one per track type, each with one Disable button
     * followed by the listed tracks. A track button's ID is its position in the track array, the
     * same index selectTrack and deselectTrack use. Choosing a button stores the choice for
     * updatePlaybackState(2), applies it and dismisses the dialog 500 ms later. Types with no
     * listed track show their label instead.
     */
    public void setupTrackMenu(final RadioGroup videoRadioGroup, final RadioGroup audioRadioGroup, final RadioGroup subtitleRadioGroup, final Dialog trackDialog, final TextView videoLabel, final TextView audioLabel, final TextView subtitleLabel) {
        if (mediaPlayer == null) return;
        videoFound = audioFound = subtitleFound = videoDisableAdded = audioDisableAdded = subtitleDisableAdded = false;
        int selectedVideoTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        int selectedAudioTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        int selectedSubtitleTrack = TrackUtil.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        ITrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
        if (trackInfos != null && trackInfos.length > 0) {
            int index = -1;
            for (ITrackInfo info : trackInfos) {
                index++;
                int trackType = info.getTrackType();
                IMediaFormat format = info.getFormat();
                // Tracks without an IjkMediaFormat are skipped, but index still advances for them
                // so button IDs keep matching the player's track positions.
                if (format != null && format instanceof IjkMediaFormat) {
                    switch (trackType) {
                        case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                            videoFound = true;
                            if (!videoDisableAdded) {
                                videoDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18f);
                                radioButton.setId(11111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                // The listener is cleared before adding a pre-checked button so
                                // the group registering that check does not fire a listener set
                                // for an earlier track.
                                if (selectedVideoTrack == -1) {
                                    radioButton.setChecked(true);
                                    videoRadioGroup.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                videoRadioGroup.addView(radioButton);
                            }
                            RadioButton rb1 = new RadioButton(activity);
                            rb1.setText(index + ", " + info.getInfoInline());
                            if (index == -1) {
                                rb1.setId(111);
                            } else {
                                rb1.setId(index);
                            }
                            rb1.setTextColor(getResources().getColor(R.color.colorPrimary));
                            rb1.setTextSize(18f);
                            rb1.setPadding(10, 10, 15, 10);
                            if (index == selectedVideoTrack) {
                                rb1.setChecked(true);
                                videoRadioGroup.setOnCheckedChangeListener(null);
                            }
                            rb1.setTag("2");
                            videoRadioGroup.addView(rb1);
                            // The listener is set again after each video track; all are alike, so
                            // the last one stays. Either Disable ID stores -1 and deselects the
                            // track that was selected when the menu was built.
                            videoRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == 111 || checkedId == 11111111) {
                                    store.setVideoTrack(-1);
                                    deselectTrack(selectedVideoTrack);
                                } else {
                                    store.setVideoTrack(checkedId);
                                    selectTrack(checkedId);
                                }

                                // The Handler uses the calling thread's looper; the short delay
                                // lets the checked state show before the dialog closes.
                                new Handler().postDelayed(trackDialog::dismiss, 500);
                            });
                            break;
                        case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            audioFound = true;
                            if (!audioDisableAdded) {
                                audioDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18f);
                                radioButton.setId(1111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                if (selectedAudioTrack == -1) {
                                    radioButton.setChecked(true);
                                    audioRadioGroup.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                audioRadioGroup.addView(radioButton);
                            }
                            RadioButton rb2 = new RadioButton(activity);
                            rb2.setText(index + ", " + info.getInfoInline() + ", " + normalizeLanguage(info.getLanguage()));
                            rb2.setTextColor(getResources().getColor(R.color.colorPrimary));
                            rb2.setTextSize(18f);
                            if (index == -1) {
                                rb2.setId(1111);
                            } else {
                                rb2.setId(index);
                            }
                            rb2.setPadding(10, 10, 15, 10);
                            if (index == selectedAudioTrack) {
                                rb2.setChecked(true);
                                audioRadioGroup.setOnCheckedChangeListener(null);
                            }
                            rb2.setTag("2");
                            audioRadioGroup.addView(rb2);
                            audioRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == 1111 || checkedId == 1111111) {
                                    store.setAudioTrack(-1);
                                    deselectTrack(selectedAudioTrack);
                                } else {
                                    store.setAudioTrack(checkedId);
                                    // The position is read before switching the audio track and
                                    // sought back to afterwards, so switching keeps the playback
                                    // point.
                                    int currentPosition = (int) mediaPlayer.getCurrentPosition();
                                    selectTrack(checkedId);
                                    mediaPlayer.seekTo(currentPosition);
                                }

                                new Handler().postDelayed(trackDialog::dismiss, 500);
                            });
                            break;
                        case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                            subtitleFound = true;
                            if (!subtitleDisableAdded) {
                                subtitleDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18f);
                                radioButton.setId(111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                if (selectedSubtitleTrack == -1) {
                                    radioButton.setChecked(true);
                                    subtitleRadioGroup.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                subtitleRadioGroup.addView(radioButton);
                            }
                            RadioButton rb3 = new RadioButton(activity);
                            rb3.setText(index + ", " + info.getInfoInline());
                            rb3.setTextColor(getResources().getColor(R.color.colorPrimary));
                            rb3.setTextSize(18f);
                            if (index == -1) {
                                rb3.setId(11111);
                            } else {
                                rb3.setId(index);
                            }
                            rb3.setPadding(10, 10, 15, 10);
                            if (index == selectedSubtitleTrack) {
                                rb3.setChecked(true);
                                subtitleRadioGroup.setOnCheckedChangeListener(null);
                            }
                            rb3.setTag("2");
                            subtitleRadioGroup.addView(rb3);
                            subtitleRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                                // Disabling subtitles also clears the manual flag, and choosing
                                // one sets it, which decides how updatePlaybackState(2) reapplies
                                // the stored subtitle track.
                                if (checkedId == 11111 || checkedId == 111111) {
                                    store.setSubtitleTrack(-1);
                                    store.setSubtitleManual(false);
                                    deselectTrack(selectedSubtitleTrack);
                                } else {
                                    store.setSubtitleTrack(checkedId);
                                    store.setSubtitleManual(true);
                                    selectTrack(checkedId);
                                }

                                new Handler().postDelayed(trackDialog::dismiss, 500);
                            });
                            break;
                    }
                }
            }
            // A type label becomes visible only when no track of that type was listed, or for all
            // three when the player reports no tracks.
            if (!videoFound) videoLabel.setVisibility(View.VISIBLE);
            if (!audioFound) audioLabel.setVisibility(View.VISIBLE);
            if (!subtitleFound) subtitleLabel.setVisibility(View.VISIBLE);
        } else {
            videoLabel.setVisibility(View.VISIBLE);
            audioLabel.setVisibility(View.VISIBLE);
            subtitleLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the player reference held by the service.
     */
    public void clearServicePlayer() {
        MediaPlayerService.setPlayer(null);
    }

    /**
     * Stops and releases the player and resets both states to 0, unlike releasePlayer which can
     * keep targetState; the audio focus request made in openVideo is abandoned with the same null
     * listener.
     */
    public void releaseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = 0;
            targetState = 0;
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Keeps the application context for audio and string lookups. The render view is added by
     * initRenderType before the subtitle view, so the subtitle line is drawn above the video,
     * centred at the bottom with a 40 px margin.
     */
    private void init(Context context) {
        appContext = context.getApplicationContext();
        initPlayer();
        initRenderType();
        videoHeight = videoWidth = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        playState = 0;
        targetState = 0;
        subtitleView = new TextView(context);
        try {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, store.getSubtitleSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        subtitleView.setTextColor(context.getResources().getColor(R.color.white));
        subtitleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        layoutParams.setMargins(0, 0, 0, 40);
        addView(subtitleView, layoutParams);
    }

    /**
     * Steps to the next aspect mode, wrapping from 5 back to 0. With a render view present it
     * applies the mode, sets the matching label, stores the index and shows the badge for 3 s,
     * cancelling an earlier hide; without one only the index moves. Returns the new mode value.
     */
    public int toggleAspectRatio() {
        aspectIndex = (aspectIndex + 1) % aspectModes.length;
        aspectRatio = aspectModes[aspectIndex];
        if (renderView != null) {
            LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
            TextView aspectRatioText = activity.findViewById(R.id.app_aspect_ratio_text);
            renderView.setAspectRatio(aspectRatio);
            if (aspectIndex == 0) {
                aspectRatioText.setText(getResources().getString(R.string.fit_parent));
            } else if (aspectIndex == 1) {
                aspectRatioText.setText(getResources().getString(R.string.fill_parent));
            } else if (aspectIndex == 2) {
                aspectRatioText.setText(getResources().getString(R.string.wrap_parent));
            } else if (aspectIndex == 3) {
                aspectRatioText.setText(getResources().getString(R.string.match_parent));
            } else if (aspectIndex == 4) {
                aspectRatioText.setText("16:9");
            } else if (aspectIndex == 5) {
                aspectRatioText.setText("4:3");
            }
            store.setAspectIndex(aspectIndex);
            aspectRatioLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
        return aspectRatio;
    }

    /**
     * Pausing and both seek directions are always allowed; the three flags start true and nothing
     * here changes them.
     */
    @Override
    public boolean canPause() {
        return pauseAllowed;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackAllowed;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardAllowed;
    }

    /**
     * Detaches the surface from the player without releasing either.
     */
    public void clearDisplay() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    /**
     * Builds an IjkMediaPlayer for the current URI and returns null when no URI is set; the
     * loading indicator is shown either way. Decoder, rotation, audio output and overlay options
     * follow stored settings, the decoder badge shows which path is used, and start-on-prepared
     * lets the player begin as soon as it is prepared.
     */
    public IMediaPlayer createPlayer(int decoderType) {
        IMediaPlayer mediaPlayer = null;
        overlay.findView(R.id.app_video_loading).show();
        if (uri != null) {
            IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
            if (store.isHardwareDecodeEnabled()) {
                overlay.findView(R.id.exo_decoder_sw).hide();
                overlay.findView(R.id.exo_decoder_hw).show();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1L);
                if (store.isAutoRotate()) {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L);
                } else {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0L);
                }

                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0L);
            } else {
                overlay.findView(R.id.exo_decoder_sw).show();
                overlay.findView(R.id.exo_decoder_hw).hide();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0L);
            }

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1L);

            if (!store.isOpenSlesDisabled()) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1L);
            } else {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0L);
            }

            if (!store.isFccOverlay()) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 842225234L);
            } else {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");
            }

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L);
            // The app name is sent as the user agent, with a fixed fallback when it is empty.
            String userAgent = appContext.getString(R.string.app_name);
            if (userAgent.equals("")) {
                userAgent = "Example Player";
            }

            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", userAgent);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
            mediaPlayer = ijkMediaPlayer;
        }
        return mediaPlayer;
    }

    /**
     * Hands the current player to the service; initPlayer reads it back from there in a later
     * construction.
     */
    public void bindPlayerToService() {
        MediaPlayerService.setPlayer(mediaPlayer);
    }

    @Override
    public int getAudioSessionId() {
        // Always 0; no audio session ID is reported.
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercent : 0;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until the player is ready.
        return isPlayerReady() ? Numbers.longToInt(mediaPlayer.getCurrentPosition()) : 0;
    }

    public int getCurrentPositionSeekbar() {
        return seekbarPosition;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public int getDuration() {
        // Returns -1 until the player is ready; the long duration is cast to int milliseconds.
        return isPlayerReady() ? (int) mediaPlayer.getDuration() : -1;
    }

    public Boolean getFullScreenValue() {
        return fullScreen;
    }

    /**
     * progressMode selects whether updateProgress shows and seeks to the stored seekbar position
     * instead of the player position.
     */
    public boolean getProgress() {
        return this.progressMode;
    }

    public void setProgress(boolean progress) {
        progressMode = progress;
    }

    public void setFullScreenValue(Boolean isFullScreen) {
        this.fullScreen = isFullScreen;
    }

    /**
     * Hides when forced or when shown, and also stops the progress loop by removing message 1.
     */
    public void hideControls(boolean forceHide) {
        if (forceHide || controlsShown) {
            messageHandler.removeMessages(1);
            notifyControlsState(false);
            overlay.findView(R.id.controls).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    public boolean isHardwareDecode() {
        return hardwareDecode;
    }

    @Override
    public boolean isPlaying() {
        // False before preparation even if the player object exists.
        return isPlayerReady() && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Immersive sticky mode with hidden status and navigation bars, applied to the player view
     * given in setViews.
     */
    @SuppressLint("InlinedApi")
    public void setFullscreenUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        playerView.setSystemUiVisibility(uiOptions);
    }

    public void hideControlsNow() {
        overlay.findView(R.id.controls).hide();
        controlsShown = false;
        // Drops the pending auto-hide (message 2, which showControls sends through messageHandler).
        // An error retry posted on delayHandler by updatePlaybackState is left to run.
        messageHandler.removeMessages(2);
    }

    /**
     * Back, volume, menu and call keys always go straight to the superclass. When the player is
     * ready and a controller is set, play/pause toggles playback, play only starts, stop and pause
     * only pause, and these three are consumed; any other key toggles the controller and still
     * reaches the superclass.
     */
    @Override
    public boolean onKeyDown(int keyDownCode, KeyEvent event) {
        boolean isKeyCodeSupported = keyDownCode != KeyEvent.KEYCODE_BACK && keyDownCode != KeyEvent.KEYCODE_VOLUME_UP && keyDownCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyDownCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyDownCode != KeyEvent.KEYCODE_MENU && keyDownCode != KeyEvent.KEYCODE_CALL && keyDownCode != KeyEvent.KEYCODE_ENDCALL;

        if (isPlayerReady() && isKeyCodeSupported && mediaController != null) {
            if (keyDownCode == KeyEvent.KEYCODE_HEADSETHOOK || keyDownCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyDownCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyDownCode == KeyEvent.KEYCODE_MEDIA_STOP || keyDownCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            } else {
                toggleControls();
            }
        }

        return super.onKeyDown(keyDownCode, event);
    }

    /**
     * targetState becomes 4 even when nothing was playing, so a pending start is cancelled.
     */
    @Override
    public void pause() {
        if (isPlayerReady() && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playState = 4;
        }
        targetState = 4;

    }

    /**
     * Seeks at once when ready and clears seekPosition; otherwise stores the target, e.g.
     * seekTo(90000) before preparation keeps 90000 until onPrepared or onSurfaceChanged applies
     * it.
     */
    @Override
    public void seekTo(int pos) {
        if (isPlayerReady()) {
            mediaPlayer.seekTo((long) pos);
            pos = 0;
        }
        seekPosition = pos;
    }

    public void setCurrentPositionSeekbar(int currentPosition) {
        seekbarPosition = currentPosition;
    }

    public void setCurrentWindowIndex(int windowIndexValue) {
        this.windowIndex = windowIndexValue;
    }

    /**
     * The previous controller is hidden before being replaced.
     */
    public void setMediaController(ControllerView controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachController();
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionCallback = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorCallback = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoCallback = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedCallback = listener;
    }

    /**
     * Type 0 removes the current render view without adding one; type 1 adds a TextureRenderView;
     * type 2 adds a SurfaceRenderView, bound at once to an existing player with its size, sample
     * aspect and mode copied. Any other type is logged and the current view is kept.
     */
    public void setRender(int type) {
        RenderView renderView = null;
        switch (type) {
            case 0:
                break;
            case 1:
                renderView = new TextureRenderView(getContext());
                break;
            case 2:
                SurfaceRenderView surfaceRenderView = new SurfaceRenderView(getContext());
                renderView = surfaceRenderView;
                if (mediaPlayer != null) {
                    surfaceRenderView.getSurfaceHolder().bindToPlayer(mediaPlayer);
                    surfaceRenderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    surfaceRenderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    surfaceRenderView.setAspectRatio(aspectRatio);
                }
                break;
            default:
                Log.e(logTag, String.format(Locale.getDefault(), "invalid render %d\n", type));
                return;
        }
        setRenderView(renderView);
    }

    /**
     * The old view is detached first: the display is cleared and its callback removed, so none of
     * its surface events reach this player afterwards. The new view takes the stored aspect index,
     * any known size and sample aspect, is centred with wrap-content bounds, and gets its callback
     * and rotation last.
     */
    public void setRenderView(RenderView view) {
        if (renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }

            View renderUIView = renderView.getView();
            renderView.removeRenderCallback(renderCallback);
            renderView = null;
            removeView(renderUIView);
        }

        if (view == null) {
            return;
        }

        renderView = view;
        renderView.setAspectRatio(aspectIndex = store.getAspectIndex());
        if (videoWidth > 0 && videoHeight > 0) {
            view.setVideoSize(videoWidth, videoHeight);
        }

        if (videoSarNum > 0 && videoSarDen > 0) {
            view.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }

        View renderUIView = renderView.getView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);
        renderView.addRenderCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
    }

    /**
     * targetState becomes 3 even when not ready, so onPrepared or onSurfaceChanged starts playback
     * later.
     */
    @Override
    public void start() {
        if (isPlayerReady()) {
            mediaPlayer.start();
            playState = 3;
        }

        targetState = 3;
    }

    /**
     * Runs only once both a URI and a surface holder exist; otherwise it returns silently and
     * onSurfaceCreated or setVideoSource calls it again. It replaces the player, attaches every
     * listener, sets the data source and prepares asynchronously, then prepares gestures, the seek
     * bar and time formatting. Any exception sets both states to -1 and goes through
     * errorListener, which leads to a retry or to giving up.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void openVideo() {
        if (uri != null && renderHolder != null) {
            // releasePlayer(false) keeps targetState, so a start requested before the reopen still
            // takes effect after preparation.
            releasePlayer(false);
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            try {
                mediaPlayer = createPlayer(2);
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                mediaPlayer.setOnTimedTextListener(timedTextListener);
                bufferPercent = 0;
                String scheme = uri.getScheme();
                // From Android M, with hardware decoding on and a file path (no scheme or "file"),
                // the file is read through FileDataSource; other URIs are opened with the context
                // and headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && store.isHardwareDecodeEnabled()
                        && (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("file"))) {
                    FileDataSource fds = new FileDataSource(new File(uri.getPath()));
                    mediaPlayer.setDataSource(fds);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mediaPlayer.setDataSource(appContext, uri, headers);
                } else {
                    mediaPlayer.setDataSource(uri.toString());
                }
                bindDisplay(mediaPlayer, renderHolder);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                // Preparation finishes in preparedListener, which sets playState 2; playState 1 is
                // set below to mark the open as in progress.
                mediaPlayer.prepareAsync();
                screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                gestureDetector = new GestureDetector(activity, new TouchGestureListener());
                setupTouchListener();
                if (seekBar != null) {
                    seekBar.setOnSeekBarChangeListener(seekBarListener);
                    // The seek bar works in per mille of the duration, which the seek and progress
                    // code rely on.
                    seekBar.setMax(1000);
                }
                timeBuilder = new StringBuilder();
                timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
                playState = 1;
            } catch (IOException ex) {
                Log.w(logTag, "Unable to open content: " + uri, ex);
                playState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IllegalArgumentException ex) {
                Log.w(logTag, "Unable to open content: " + uri, ex);
                playState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (NullPointerException ex) {
                Log.w(logTag, "Unable to open content: " + uri, ex);
                playState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (Exception ex) {
                Log.w(logTag, "Unable to open content: " + uri, ex);
                playState = -1;
                targetState = -1;
                errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Resets then releases the player and abandons audio focus; clearState decides whether the
     * requested target state is cleared too.
     */
    public void releasePlayer(boolean clearState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = 0;
            if (clearState) {
                targetState = 0;
            }
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Fluent helper: findView looks the ID up in the activity and remembers it, and each following
     * call acts on that view. A missing view makes show, hide, focus and setText do nothing;
     * setImageRes acts only on an ImageView.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) view.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper hide() {
            if (view != null) view.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper findView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setImageRes(int resId) {
            if (view instanceof ImageView)
                ((ImageView) view).setImageResource(resId);
            return this;
        }

        public ViewHelper focus() {
            if (view != null) view.requestFocus();
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView)
                ((TextView) view).setText(text);
            return this;
        }
    }

    /**
     * Decides from the first scroll of each touch whether the gesture is horizontal and which half
     * of the screen it started in, then applies every vertical scroll step to volume or
     * brightness.
     */
    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean firstScroll;
        private boolean startsOnRight;
        private boolean isHorizontalScroll;

        @Override
        public boolean onDown(MotionEvent e) {
            firstScroll = true;
            return super.onDown(e);
        }

        /**
         * onDown marks the next scroll as the first, so each new touch decides direction and side
         * again.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll lacking either event is not consumed.
            if (e1 == null || e2 == null) return false;
            float oldX = e1.getX();
            float deltaY = e1.getY() - e2.getY();
            if (firstScroll) {
                // The first scroll step's distances decide: a tie counts as horizontal, and
                // horizontal gestures change nothing here.
                isHorizontalScroll = (Math.abs(distanceX) >= Math.abs(distanceY));
                // The half-way mark uses the display width read in openVideo, not this view's
                // width.
                startsOnRight = (oldX > screenWidth * 0.5f);
                firstScroll = false;
            }
            // Vertical swipes: right half changes volume, left half changes brightness.
            if (!isHorizontalScroll) {
                // Uses the total rise since touch down, not the step distance: with a 1000 px view
                // and a 300 px upward drag percent is 0.3, downward drags give negatives.
                float percent = deltaY / playerView.getHeight();
                if (startsOnRight) adjustVolume(percent);
                else adjustBrightness(percent);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Hides when forced or when the controls are flagged as shown, reporting the change to the
         * listener.
         */
        public void hideControlsIfShown(boolean force) {
            if (force || controlsShown) {
                notifyControlsState(false);
                overlay.findView(R.id.controls).hide();
                hideControlsNow();
            }
        }

        /**
         * A tap hides shown controls. If they are flagged hidden but still visible, the tap only
         * hides the view; otherwise it shows them with the usual auto-hide. Taps are always
         * consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsShown) {
                hideControlsIfShown(false);
            } else {
                RelativeLayout rl = activity.findViewById(R.id.controls);
                if (rl.getVisibility() == View.VISIBLE) {
                    rl.setVisibility(View.GONE);
                    return true;
                }

                showControls(hideDelayMs);
            }

            return true;
        }

        /**
         * Double taps are consumed with no action.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }


}
