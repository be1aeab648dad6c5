/*
 * Plays one media URL full screen with ExoPlayer, taking the URL from a VIEW, SEND or "timeshift"
 * intent and passing it through playUrl or preparePlayer. preparePlayer builds the player only
 * when none exists: it adds optional DRM, picks the adaptive or random track selection, and makes
 * a media source for the inferred content type. Later calls only seek to the saved start point and
 * prepare again. Remote, keyboard and headset keys are mapped onto the controller's buttons, and
 * the ±10 s seek and resize-mode overlays hide themselves through Handler callbacks. Errors go to
 * PlayerEventListener: falling behind the live window re-prepares from the default position, and
 * other errors rebuild the player after 3 s, up to maxRetries times. The window, position and
 * track parameters survive recreation through the saved-instance Bundle.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.sketch.playerprime.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.MessageUtils
import com.zenvizo.xtreamproiptv.utils.Numbers

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * The activity is its own click listener, its own PlaybackPreparer for the PlayerView's retry and
 * play-while-idle path, and its own controller visibility listener, which switches between the
 * system bars and immersive mode.
 */
class ExternalVideoPlayerActivity : androidx.appcompat.app.AppCompatActivity(), View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    /**
     * Controller buttons looked up once in onCreate. Rewind and fast-forward are also clicked from
     * key events, so media keys run the same seek path as taps.
     */
    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    var nextButton: ImageButton? = null
    private var titleView: TextView? = null
    private var trackerButton: ImageButton? = null

    /**
     * Held so that releaseDrmSession can free it. A new instance is created only after the old one
     * is released, so the activity holds at most one.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Compared by identity in onTracksChanged, so the unsupported-track toasts appear once for
     * each new track group array. It is reset to null whenever a new player is built.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    private var startAutoPlay: Boolean = false
    /**
     * -1 means "no start point". preparePlayer then skips the seek and lets prepare reset to the
     * default position. Any other value is a window index to seek to together with startPosition.
     */
    private var startWindow: Int = 0
    private var startPosition: Long = 0
    /**
     * Counts the delayed rebuilds made by retryPlayback. It goes back to 0 on STATE_READY and
     * whenever playUrl or an ACTION_SEND intent starts a new source.
     */
    var retryCount: Int = 0
    private val maxRetries = 5

    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var streamModel: StreamDataModel? = null

    /**
     * Playback position in ms, stored as an Int. It is applied by one seek on the next STATE_READY
     * while resumeSeekPending is true, so a rebuilt player continues where the old one stopped.
     */
    private var resumePosition = 0
    private var resumeSeekPending = true
    private var resizeModeIndex = 0
    /**
     * Accumulated seek in ms for the pending SeekRunnable. Each forward press adds 10000 and each
     * backward press subtracts 10000, and it goes back to 0 after the seek is applied.
     */
    private var seekOffset = 0
    /**
     * Checked before any retry is scheduled and again when the delayed retry runs, and
     * onPlayerError returns at once while it is true.
     */
    var released = false

    /**
     * The URI that preparePlayer builds its source from. It is chosen by handleIntent or playUrl
     * and takes the place of the intent's own data.
     */
    private var uri: Uri? = null
    /**
     * Used only to hide the resize-mode label, so clearing its callbacks never touches seeks or
     * retries.
     */
    private var mainHandler: Handler? = null
    private var seekOverlayHandler: Handler? = null
    private var retryHandler: Handler? = null

    /**
     * Media keys are handled here, before the view hierarchy sees them. D-pad center and Enter on
     * release show a hidden controller. Fast-forward and rewind act on every ACTION_DOWN, so a
     * held key's auto-repeat keeps adding 10 s steps to the same pending seek.
     */
    override fun dispatchKeyEvent(keyEvent: KeyEvent?): Boolean {
        val keyCode = keyEvent!!.keyCode
        // Every action other than ACTION_DOWN, including ACTION_UP, counts as "not down".
        val isDown = keyEvent.action == KeyEvent.ACTION_DOWN

        // Media keys act once, on release, and both halves are consumed, so that neither the
        // PlayerView's own controller nor onKeyUp acts on them again.
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (!isDown) handlePlayPauseKey()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> { if (!isDown) pausePlayback(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { if (!isDown) playPlayback(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { if (!isDown) pausePlayback(); return true }
        }

        try {
            if (player != null) {
                // The controller's state is read before any branch, so the center key only reveals
                // a hidden controller. While the controller is shown, the key falls through to
                // super and activates the focused button.
                val isControllerVisible = findViewById<PlayerView>(R.id.playerView).isControllerVisible

                if (!isControllerVisible && !isDown
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    if (player != null) {
                        if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                            findViewById<PlayerView>(R.id.playerView).showController()
                            // Focus is asked for on pause and then on play. A view that is not
                            // visible cannot take focus, so whichever of the two the controller is
                            // showing ends up focused.
                            findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                            findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        }
                    }
                    return true
                }
                if (isDown) {
                    // These codes count only while the player exists and only on key down. Their
                    // ACTION_UP falls through to super.dispatchKeyEvent.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        fastForwardButton?.performClick()
                        return true
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        rewindButton?.performClick()
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.dispatchKeyEvent(keyEvent)
    }

    /**
     * Called by the PlayerView when the user presses play while the player is idle, for example
     * after an error. It re-prepares the existing player without rebuilding it.
     */
    override fun preparePlayback() {
        preparePlayer()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_player_tracker -> {
                // TrackSelectionHelper receives the live selector and player, so any choice it
                // makes applies to the current playback.
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            }
            R.id.btn_aspect_ratio -> {
                cycleResizeMode()
            }
            // The custom exo_ffwdd and exo_reww buttons add to the accumulated seek instead of
            // seeking at once.
            R.id.exo_ffwdd -> seekRelative(forward = true)
            R.id.exo_reww -> seekRelative(forward = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window is made full screen before super.onCreate and setContentView, so the layout
        // is first laid out without the status bar.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        // The data source factory must exist before handleIntent runs, because preparePlayer
        // builds the media source from it.
        dataSourceFactory = createDataSourceFactory()
        // A process-wide cookie handler is installed once. A later instance finds the same
        // companion manager already set and leaves it as it is.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        // The stored index selects from RESIZE_MODES, so the same mode and index are used by
        // cycleResizeMode when it moves to the next one.
        resizeModeIndex = app.player.core.settings.AppPreferences.SettingsStore.getResizeModeIndex()
        resizeMode = RESIZE_MODES[resizeModeIndex]
        findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeMode)
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()
        // After recreation, the saved track parameters and start point are restored. A fresh start
        // uses default parameters and no start position (window -1), so a new stream begins at its
        // default position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            startWindow = savedInstanceState.getInt(KEY_WINDOW)
            startPosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetStartState()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)

        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        rewindButton?.visibility = View.VISIBLE
        fastForwardButton?.visibility = View.VISIBLE

        // These no-argument Handlers bind to the looper of the thread running onCreate, the main
        // thread, so their callbacks may touch views.
        seekOverlayHandler = Handler()
        mainHandler = Handler()
        retryHandler = Handler()
        // handleIntent runs last because it may call preparePlayer, which needs
        // trackSelectorParameters, the data source factory and the handlers set above.
        handleIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        resumePosition = 0
        // The player is released before pending retries are removed. A retry that still ran would
        // find released false and build a player again.
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Handles the same key groups as dispatchKeyEvent if they arrive here. Each returns true, and
     * any other key goes to super.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                handlePlayPauseKey()
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> pausePlayback()
            KeyEvent.KEYCODE_MEDIA_PLAY -> playPlayback()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> pausePlayback()
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // The controller-driven pause runs first, and then the position is saved for use by the
        // resume seek on the next STATE_READY.
        pausePlayback()
        player?.let {
            resumePosition = Numbers.longToInt(it.currentPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            findViewById<PlayerView>(R.id.playerView)?.showController()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The live selector parameters and player position are copied into the fields first, so
        // the Bundle gets current values rather than those from the last release.
        saveTrackSelectorParameters()
        savePlayerState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay)
        outState.putInt(KEY_WINDOW, startWindow)
        outState.putLong(KEY_POSITION, startPosition)
    }

    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            // The focus goes to the pause button while it is shown (playing) and otherwise to
            // play, so the OK key on a remote toggles playback straight away.
            if (pauseButton != null && pauseButton?.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            // A hidden controller hides the status and navigation bars again. IMMERSIVE_STICKY
            // lets a swipe show them for a moment without clearing the flags.
            setImmersiveUi()
        }
    }

    /**
     * A new URL starts with the full retry budget. A player that already exists prepares its own
     * source again.
     */
    fun playUrl(url: String) {
        uri = Uri.parse(url)
        retryCount = 0
        preparePlayer()
    }

    /**
     * A player that already exists (after a source error, or play pressed while idle) prepares its
     * source again. The retry path calls releasePlayer first so that a new player is built.
     */
    private fun preparePlayer() {

        // Building happens only when no player exists. With a player already present, only the
        // seek-and-prepare steps at the end run, and the existing mediaSource is reused.
        if (player == null) {

            val uri = arrayOf<Uri?>(intent.data)
            // the uri chosen by this activity replaces the intent's data
            uri[0] = this.uri
            // Playback stops here if the URI uses cleartext HTTP while the app's network security
            // configuration forbids it.
            if (!Util.checkCleartextTrafficPermitted(*uri.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                MessageUtils.ToastHelper.showToast(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // If ExoPlayer needs to request storage permission for a local file, preparation stops
            // and nothing is built yet.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uri.requireNoNulls())) {
                return
            }

            var drmSessionManager: DefaultDrmSessionManager? = null
            // DRM is set up only when the intent names a scheme, either as a name or as a UUID
            // string. If no session manager comes out of it, the activity shows the chosen error
            // and finishes instead of playing without DRM.
            if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                val keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession = intent.getBooleanExtra("drm_multi_session", false)
                var errorStringId = R.string.error_drm_unsupported_scheme
                // Before API 18 the platform has no MediaDrm support, so the message says DRM is
                // not supported rather than naming the scheme.
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        val drmSchemeExtra = if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                        val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra)!!)
                        if (drmSchemeUuid != null) {
                            drmSessionManager = createDrmSessionManager(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "",
                                keyRequestPropertiesArray,
                                multiSession
                            )
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (ex: UnsupportedDrmException) {
                        // An unsupported scheme keeps the scheme message. Any other failure reason
                        // is reported as an unknown DRM error.
                        if (ex.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }
                }
                if (drmSessionManager == null) {
                    MessageUtils.ToastHelper.showToast(getString(errorStringId))
                    finish()
                    return
                }
            }

            // A missing value or "default" selects AdaptiveTrackSelection, and "random" selects RandomTrackSelection. Any other value
            // finishes the activity.
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            val trackSelectionFactory: com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                MessageUtils.ToastHelper.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // With EXTENSION_RENDERER_MODE_PREFER, extension decoders such as FFmpeg, if bundled,
            // are tried before the platform decoders. This is how a FfmpegDecoderException can
            // reach onPlayerError.
            val rendererFactory = DefaultRenderersFactory(
                this,
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            )

            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            // Saved or default parameters are applied to each new selector, so language and size
            // choices survive a rebuild or recreation.
            trackSelector?.setParameters(trackSelectorParameters!!)
            lastTrackGroups = null
            player = SimpleExoPlayer.Builder(this, rendererFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // playWhenReady is set before prepare, so playback starts as soon as the source is
            // ready.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(trackSelector))

            val playerView = findViewById<PlayerView>(R.id.playerView)
            playerView?.setPlayer(player)
            // The view needs this activity as its preparer so that its play button can call
            // preparePlayback when the player is idle.
            playerView?.setPlaybackPreparer(this)
            val mediaSources = arrayOfNulls<MediaSource>(
                1
            )
            // A single media source is built from the chosen URI with no extension hint, so the
            // content type is inferred from the URI alone.
            for (i in 0 until 1) {
                mediaSources[i] = createMediaSource(uri[i], "", drmSessionManager)
            }
            this.mediaSource = mediaSources[0]
        }

        val haveStartPosition = startWindow != -1
        if (haveStartPosition) {
            player?.seekTo(
                startWindow,
                startPosition
            )
        }

        // resetPosition is true only when there is no start point. For example, after
        // resetStartState (window -1) the player restarts at the default position, such as a live
        // stream's live edge; after savePlayerState it keeps the seek made above.
        player?.prepare(mediaSource!!, !haveStartPosition, false)
    }

    /**
     * Stop and pause do not pause while the controller is visible; that branch only calls hideController().
     * Only the hidden-controller branch clicks exo_pause.
     */
    private fun pausePlayback() {
        try {
            if (null != player) {
                if (null != findViewById<PlayerView>(R.id.playerView) && findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun playPlayback() {
        try {
            if (null != player) {
                if (null != findViewById<PlayerView>(R.id.playerView) && findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView).hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView).showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releasePlayer() {
        val p = player
        if (p != null) {
            // The position is captured before the seek to 0 and marked for a single resume seek on
            // the next STATE_READY, which is where a rebuilt player gets its position back.
            resumePosition = p.currentPosition.toInt()
            resumeSeekPending = true
            p.seekTo(0)
            saveTrackSelectorParameters()
            savePlayerState()
            // After release, the player, source and selector are set to null, so the next
            // preparePlayer call builds everything fresh. The DRM instance is freed whether or not
            // a player existed.
            p.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }

    private fun releaseDrmSession() {
        mediaDrm?.let {
            it.release()
            mediaDrm = null
        }
    }

    /**
     * With the budget spent (retryCount 5 of maxRetries 5), an error message is shown, the player
     * is released and the spinner is hidden. Otherwise a rebuild is scheduled 3 s later. The count
     * rises only when that delayed rebuild runs, and its toast reads, for example, "(3/5 )".
     */
    private fun retryPlayback() {
        if (retryCount >= maxRetries) {
            val message = getString(R.string.playback_error_message)
            showStatus(message)
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            return
        } else {
            if (!released) {
                retryHandler?.postDelayed(object : Runnable {
                    override fun run() {
                        if (!released) {
                            retryCount++
                            MessageUtils.ToastHelper.showToast(
                                getString(R.string.play_back_error) + " (" + retryCount +
                                        "/" + maxRetries + " )"
                            )
                            // The player is released first so that preparePlayer takes its build
                            // branch and creates a new player and source, instead of preparing the
                            // failed one again.
                            releasePlayer()
                            preparePlayer()
                        }
                    }
                }, 3000L)
            }
        }
    }

    /**
     * Each press cancels the pending seek and adds ±10 s to seekOffset, so only one seek runs, 1 s
     * after the last press. For example, forward, forward, back shows "+10s" and then seeks 10 s
     * ahead.
     */
    private fun seekRelative(forward: Boolean) {
        try {
            val p = player ?: return
            seekOverlayHandler!!.removeCallbacksAndMessages(null)

            seekOffset += if (forward) 10000 else -10000
            if (seekOffset > 0) {
                // A positive offset gets an explicit "+". A negative one already carries its sign,
                // for example -20000 shows "-20s", and zero shows "0s".
                findViewById<TextView>(R.id.tv_seek_overlay)?.text = "+${seekOffset / 1000}s"
            } else {
                findViewById<TextView>(R.id.tv_seek_overlay)?.text = "${seekOffset / 1000}s"
            }
            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE
            seekOverlayHandler!!.postDelayed(SeekRunnable(p, this, forward), 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on seekOverlayHandler's thread, the main thread. The target is clamped to 0, so a 30 s
     * rewind at 12 s seeks to 0 instead of to a negative position.
     */
    private inner class SeekRunnable(
        private val player: SimpleExoPlayer,
        private val activity: ExternalVideoPlayerActivity,
        private val forward: Boolean
    ) : Runnable {
        override fun run() {
            val newPos = player.contentPosition + seekOffset
            player.seekTo(if (newPos < 0) 0L else newPos)
            activity.runOnUiThread {
                activity.findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.GONE
                seekOffset = 0
            }
        }
    }

    private fun setTitleText(title: String) {
        titleView?.text = title
    }

    /**
     * A toast is shown and then the activity goes back, so an intent without a usable URI closes
     * the player.
     */
    private fun showUnsupportedFile() {
        MessageUtils.ToastHelper.showToast("file not supported")
        onBackPressed()
    }

    private fun showStatus(message: String) {
        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_video_status_text)?.text = message
    }

    private fun showSystemUi() {
        try {
            // The player view is looked up as a FrameLayout only to set systemUiVisibility on it,
            // which takes effect for the whole window.
            findViewById<FrameLayout>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setImmersiveUi() {
        try {
            findViewById<FrameLayout>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With the controller visible this only calls hideController() and does not toggle playback. Otherwise it
     * shows the controller and clicks exo_pause when playWhenReady is true, exo_play when it is false.
     */
    private fun handlePlayPauseKey() {
        try {
            val p = player
            if (p != null) {
                val controllerVisible = findViewById<PlayerView>(R.id.playerView).isControllerVisible
                if (controllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView).showController()
                    if (p.playWhenReady) {
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_pause).performClick()
                    } else {
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).performClick()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves to the next of the five modes and wraps around, for example from index 4 (zoom) back
     * to 0 (fit). The label text matches the index, the index is stored for the next launch, and
     * the label hides 3 s after the last press.
     */
    private fun cycleResizeMode(): Int {
        resizeModeIndex++
        resizeModeIndex %= RESIZE_MODES.size
        resizeMode = RESIZE_MODES[resizeModeIndex]
        val playerView = findViewById<PlayerView>(R.id.playerView)
        if (playerView != null) {
            val aspectLayout = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val textview = findViewById<TextView>(R.id.app_aspect_ratio_text)
            playerView.setResizeMode(resizeMode)
            when (resizeModeIndex) {
                0 -> textview.text = getString(R.string.exo_fit)
                1 -> textview.text = getString(R.string.exo_fixed_width)
                2 -> textview.text = getString(R.string.exo_fixed_height)
                3 -> textview.text = getString(R.string.exo_fill)
                4 -> textview.text = getString(R.string.exo_zoom)
            }
            app.player.core.settings.AppPreferences.SettingsStore.setResizeModeIndex(
                resizeModeIndex
            )
            aspectLayout.visibility = View.VISIBLE
            // One handler for every press, so a new press drops the earlier hide.
            val hideHandler = mainHandler!!
            hideHandler.removeCallbacksAndMessages(null)
            hideHandler.postDelayed(HideAspectRatioRunnable(aspectLayout), 3000)
        }
        return resizeMode
    }

    private inner class HideAspectRatioRunnable(private val layout: LinearLayout?) : Runnable {
        override fun run() {
            layout?.visibility = View.GONE
        }
    }

    /**
     * Handles track support warnings, error recovery, the spinner, the resume seek and end of
     * stream for whichever player preparePlayer created.
     */
    private inner class PlayerEventListener : com.google.android.exoplayer2.Player.EventListener {

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray) {
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // The check runs per track type. An unsupported video track and an unsupported
                    // audio track each give their own toast, but playback is left running.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.ToastHelper.showToast(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.ToastHelper.showToast(getString(R.string.error_unsupported_audio))
                    }
                }
                lastTrackGroups = trackGroups
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // The start point is saved only when a discontinuity comes with a pending player
            // error, so that a retry resumes from there.
            if (player?.playerError != null) {
                savePlayerState()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (released) return
            // Falling behind the live window clears the start point, so the existing player
            // re-prepares at the live edge at once. An FFmpeg decoder failure shows a hint and
            // also re-prepares at once. Every other error saves the position and goes through the
            // delayed, counted rebuild.
            if (isSourceError(e)) {
                resetStartState()
            } else {
                // The decoder failure is found by matching the exception's text against the FFmpeg
                // extension's class name, because the code does not check its type.
                if (e.toString().contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")) {
                    MessageUtils.ToastHelper.showToast("Audio track issue found. Please change the audio track to none.")
                } else {
                    savePlayerState()
                    retryPlayback()
                    return
                }
            }
            preparePlayer()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // Ready restores the retry budget and hides the spinner. It applies the
                    // resume seek only once per prepared player.
                    retryCount = 0
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    try {
                        // resumeSeekPending is cleared before seeking, so later READY states, such
                        // as those after the seek itself or after buffering, do not jump back.
                        if (player != null && resumeSeekPending) {
                            resumeSeekPending = false
                            player?.seekTo(resumePosition.toLong())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Player.STATE_BUFFERING -> {
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                }
                Player.STATE_ENDED -> {
                    // At the end, live streams are retried. Everything else moves on by clicking
                    // next.
                    if (streamModel?.streamType == "live") {
                        // For live streams, the end of the stream counts as a failure and uses the
                        // same retry budget.
                        savePlayerState()
                        retryPlayback()
                    } else {
                        replayRequested = true
                        savePlayerState()
                        nextButton?.performClick()
                    }
                }
            }
        }
    }

    /**
     * Starts as the fit mode. onCreate replaces it with the mode for the stored index before the
     * view is set up.
     */
    private var resizeMode = RESIZE_MODES[0]
    private var replayRequested = false

    private fun handleIntent() {
        val action = intent.action
        val type = intent.type

        // A MIME type and an action are both required, so a VIEW intent that has data but no type
        // is treated as unsupported.
        if (null != type && null != action) {
            when (action) {
                Intent.ACTION_SEND -> {
                    @Suppress("DEPRECATION") val uri =
                        if (type.startsWith("video/") || type.startsWith("audio/")) intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else null
                    if (null != uri) {
                        this.uri = uri
                        retryCount = 0
                        preparePlayer()
                    } else {
                        showUnsupportedFile()
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                }
                Intent.ACTION_VIEW -> {
                    val data = intent.dataString
                    if (null != data && data.isNotEmpty()) {
                        // The title is the text after the last '/', for example "…/movie/1234.mp4"
                        // gives "1234.mp4". A string with no '/' gives lastIndexOf -1, so the
                        // whole string is used.
                        val title = data.substring(data.lastIndexOf("/") + 1)
                        setTitleText(title)
                        playUrl(data)
                    } else {
                        showUnsupportedFile()
                    }
                }
                "timeshift" -> {
                    val url = intent.extras?.getString("url")
                    if (!url.isNullOrEmpty()) {
                        playUrl(url)
                    } else {
                        showUnsupportedFile()
                    }
                }
                else -> showUnsupportedFile()
            }
        } else {
            showUnsupportedFile()
        }
    }

    /**
     * Gives "no start point": autoplay on, window -1 and an unset time, which makes preparePlayer
     * skip the seek and reset the position.
     */
    private fun resetStartState() {
        startAutoPlay = true
        startWindow = -1
        startPosition = C.TIME_UNSET
    }

    private fun savePlayerState() {
        player?.let { p ->
            startAutoPlay = p.playWhenReady
            startWindow = p.currentWindowIndex
            // contentPosition is clamped to 0 or more, so a negative value is never stored.
            startPosition = maxOf(0L, p.contentPosition)
        }
    }

    private fun saveTrackSelectorParameters() {
        trackSelector?.let {
            trackSelectorParameters = it.parameters
        }
    }

    private fun createDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(
        drmSchemeUuid: UUID,
        drmLicenseUrl: String,
        drmKeyRequestProperties: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory = DemoApplication.getInstance(this).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(drmLicenseUrl, httpDataSourceFactory)
        if (drmKeyRequestProperties != null) {
            // The array is read as key/value pairs, stepping by 2 while a value follows. With 5
            // entries, pairs (0,1) and (2,3) are set and entry 4 is ignored.
            var i = 0
            val j = drmKeyRequestProperties.size
            // properties come as key/value pairs
            while (i < j - 1) {
                drmCallback.setKeyRequestProperty(drmKeyRequestProperties[i], drmKeyRequestProperties[i + 1])
                i += 2
            }
        }
        // Any earlier MediaDrm is released before the new one is created and stored, so
        // releasePlayer frees the instance that this session manager uses.
        releaseDrmSession()
        val mediaDrm = FrameworkMediaDrm.newInstance(drmSchemeUuid)
        this.mediaDrm = mediaDrm
        return DefaultDrmSessionManager(drmSchemeUuid, mediaDrm, drmCallback, null, multiSession)
    }

    private fun createMediaSource(uri: Uri?, extension: String, drmSessionManager: DefaultDrmSessionManager?): MediaSource {
        // DASH, SmoothStreaming and HLS attach offline stream keys from the download tracker; progressive (C.TYPE_OTHER) does not. Any
        // other type throws IllegalStateException, which is not caught in preparePlayer.
        val type = Util.inferContentType(uri!!, extension)
        return when (type) {
            C.TYPE_DASH -> {
                // The manifest parser is wrapped with the offline stream keys, so a downloaded
                // stream parses only its downloaded representations.
                val factory = DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
                factory.createMediaSource(uri)
            }
            C.TYPE_SS -> {
                val factory = com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
                factory.createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                val factory = com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                factory.createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                // Progressive sources get no manifest filtering, only the optional DRM manager.
                com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager).createMediaSource(uri)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    private fun getOfflineStreamKeys(uri: Uri?): List<com.google.android.exoplayer2.offline.StreamKey> {
        return DemoApplication.getInstance(this).getDownloadTracker().getOfflineStreamKeys(uri)
    }

    companion object {
        /**
         * Shared by every instance and installed as the JVM-wide default in onCreate. The init
         * block below accepts cookies only from the server that set them.
         */
        private var cookieManager: CookieManager? = CookieManager()
        /**
         * The order must stay the same as the label indices 0 to 4 in cycleResizeMode and the
         * index kept in settings, because all of them use these positions.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"

        init {
            cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        /**
         * Only this error type re-prepares at once, without using the retry budget.
         */
        private fun isSourceError(error: ExoPlaybackException): Boolean {
            // only source errors are checked
            if (error.type != ExoPlaybackException.TYPE_SOURCE) {
                return false
            }
            // Returns true as soon as any cause in the chain is a
            // com.google.android.exoplayer2.source.BehindLiveWindowException.
            var cause: Throwable? = error.sourceException
            while (cause != null) {
                if (cause is com.google.android.exoplayer2.source.BehindLiveWindowException) {
                    return true
                }
                // Walks the whole cause chain, so a wrapped BehindLiveWindowException is still
                // found. The loop ends when a cause is null.
                cause = cause.cause
            }
            return false
        }
    }
}
