/*
 * Plays local audio and video files from an in-memory list with ExoPlayer. Previous and next wrap
 * around the list, and the activity also offers ten-second seek steps, a cycled resize mode, track
 * selection and resume from history for videos. onCreate binds views and restores or resets the
 * start state, then initFromIntent loads the list and playById picks the item. playCurrent
 * prepares orientation or a backdrop, may ask whether to resume, then calls initPlayer to build
 * the selector, optional DRM and media source. currentPosition and pendingSeek are shared with the
 * listener, which seeks once on the first ready state, while releasePlayer writes history before
 * each item change.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.core.base.common.callbacks.MenuItemListener
import app.core.base.common.storage.AppPreferences
import app.core.base.common.storage.ContinueWatchingDatabase
import app.core.base.common.utils.DialogUtils
import app.core.base.common.utils.holders.AudioFilesHolder
import app.core.base.common.utils.holders.VideoFilesHolder

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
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
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.DemoApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.MessageUtils.ToastHelper

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Serves as click listener for its own buttons, as the playback preparer the player view calls to
 * prepare again, and as controller visibility listener that switches system bars and focus.
 */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {

    private lateinit var context: Context
    /**
     * Milliseconds gathered from ten-second presses not yet applied; the delayed task in seekBy10s
     * seeks by it and sets it back to zero, so three forward presses make 30000.
     */
    private var seekOffset = 0
    private var nextButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var titleView: TextView? = null
    /**
     * Exists only while a DRM session is in use; releaseDrm frees it before another is created and
     * whenever the player is released.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Copied from the live selector on release and on save, so a rebuilt selector keeps the user's
     * track choices; initPlayer needs it non-null, which onCreate ensures on both paths.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Compared by identity in onTracksChanged so the unsupported-track messages appear once per
     * new set of groups.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    private var autoPlay = false
    /**
     * Window to restore from the saved bundle; -1 means no saved window and the player starts at
     * its default position.
     */
    private var startWindow = 0
    private var startPosition = 0L
    private var fileUri: Uri? = null
    private var uiHandler: Handler? = null
    private var overlayHandler: Handler? = null
    private var fileList: List<FileModel>? = null
    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var currentModel: FileModel? = null
    /**
     * Checked against type_video to turn on orientation, history and the resume dialog; anything
     * else is handled as audio with a backdrop.
     */
    private var mediaType: String = "type_video"
    private var mediaId: String? = "0"
    private var historyStore: ContinueWatchingDatabase? = null
    private var progressBar: ProgressBar? = null
    private var seekOverlayText: TextView? = null
    private var seekOverlayLayout: LinearLayout? = null
    /**
     * Index of the playing item in fileList, kept between 0 and size minus one by the wrap-around
     * moves.
     */
    private var currentIndex = 0
    /**
     * Position the listener seeks to on the next ready state while pendingSeek is true; that flag
     * is cleared after the one seek.
     */
    private var currentPosition = 0L
    private var pendingSeek = true
    private var aspectMode = 0
    private var resizeMode = RESIZE_MODES[0]
    /**
     * Set when a finished video's history row has been deleted, so releasePlayer does not write it
     * back; playCurrent clears it for each new item.
     */
    private var historySaved = false
    private var playerView: PlayerView? = null

    /**
     * Only the menu key is sent straight to onKeyDown or onKeyUp, by action; all other keys take
     * the normal dispatch path.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode: Int = event!!.keyCode
        val action = event.action
        val isDown = action == KeyEvent.ACTION_DOWN

        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * Runs when the controller hides: hides navigation and status bars with sticky immersive mode;
     * failures are only logged.
     */
    private fun hideSystemUi() {
        try {
            playerView?.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Without a model extra the activity backs out; with one, the model's id picks the start item
     * and its type picks the list.
     */
    private fun initFromIntent() {

        val extraModel: FileModel? = intent.getParcelableExtra("model")
        currentModel = extraModel

        if (extraModel != null) {
            mediaId = currentModel!!.id
            // A null type falls back to type_video here, and the list below then comes from the
            // video holder as well.
            mediaType = currentModel!!.type ?: "type_video"

            val model = currentModel!!
            // Only an exact type_audio uses the audio holder; a missing holder leaves fileList
            // null, and playById then backs out.
            fileList =
                if (model.type == "type_audio") {
                    val holder = AudioFilesHolder.getInstance()

                    if (holder == null) {
                        null
                    } else {
                        holder.getFiles()
                    }
                } else {
                    val holder = VideoFilesHolder.getInstance()
                    holder?.getFiles()
                }

            playById(mediaId)
            return
        }
        onBackPressed()
    }

    /**
     * Builds a player only when none exists, so calls from the resume dialog or preparePlayback do
     * nothing while one is live.
     */
    private fun initPlayer() {
        if (player == null) {
            val intent = getIntent()
            // Holds the name of whichever DRM extra is present, drm_scheme first; that extra's
            // value is read below as the scheme.
            val drmSchemeExtra: String? = if (intent.hasExtra("drm_scheme")) {
                "drm_scheme"
            } else if (intent.hasExtra("drm_scheme_uuid")) {
                "drm_scheme_uuid"
            } else {
                null
            }

            // A single-entry array, so the cleartext and permission checks and the source loop
            // handle exactly the current file.
            val uris: Array<Uri?> = arrayOfNulls<Uri>(1)
            uris[0] = fileUri

            // The last file id and folder name are stored before any check, so they are saved even
            // when playback cannot start.
            AppPreferences.setLastFileId(mediaId)
            AppPreferences.setLastFolderName(currentModel?.folderName)
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastHelper.showToast(getString(R.string.error_cleartext_not_permitted))
                return
            } else {
                // When read-storage permission has to be requested this returns with player still
                // null, so a later call can build it.
                if (Util.maybeRequestReadExternalStoragePermission(this, *uris.requireNoNulls())) {
                    return
                }
                var drmSessionManager: DefaultDrmSessionManager? = null
                if (drmSchemeExtra != null) {
                    val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                    val drmKeyRequestProperties = intent.getStringArrayExtra("drm_key_request_properties")
                    val multiSession = intent.getBooleanExtra("drm_multi_session", false)
                    var errorStringId: Int
                    // DRM needs API 18 or newer; below that errorStringId is shown and the
                    // activity finishes.
                    if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        errorStringId = R.string.error_drm_not_supported
                    } else {
                        try {
                            // errorStringId is also set on success but is shown only when no
                            // session manager came out of this block.
                            val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra)!!)
                            if (drmSchemeUuid == null) {
                                errorStringId = R.string.error_drm_unsupported_scheme
                            } else {
                                // A missing license URL is passed as an empty string.
                                drmSessionManager = buildDrmSessionManager(drmSchemeUuid, if (drmLicenseUrl != null) drmLicenseUrl else "", drmKeyRequestProperties, multiSession)
                                errorStringId = R.string.error_drm_unknown
                            }
                        } catch (e: UnsupportedDrmException) {
                            errorStringId = if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) R.string.error_drm_unsupported_scheme else R.string.error_drm_unknown
                        }
                    }

                    // Any DRM failure, whether old platform, unknown scheme or exception, ends
                    // here with a message and the activity closed.
                    if (drmSessionManager == null) {
                        ToastHelper.showToast(getString(errorStringId))
                        finish()
                        return
                    }
                }

                var trackSelectorFactory: com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory
                val abrAlgorithm = intent.getStringExtra("abr_algorithm")
                // An absent or "default" value uses the default factory and "random" uses RandomTrackSelection. Any
                // other value shows an error and finishes the activity.
                trackSelectorFactory = if (abrAlgorithm != null && abrAlgorithm != "default") {
                    if (abrAlgorithm == "random") {
                        RandomTrackSelection.Factory()
                    } else {
                        ToastHelper.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                        finish()
                        return
                    }
                } else {
                    com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
                }

                // Extension renderers are preferred over platform ones when both can play a
                // format.
                val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                trackSelector = DefaultTrackSelector(trackSelectorFactory)
                // Restores the saved or default track choices onto the new selector; a null value
                // would throw here.
                this.trackSelector!!.setParameters(trackSelectorParameters!!)
                // Cleared so the new player's first tracks report is always checked for
                // unsupported types.
                lastTrackGroups = null
                player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
                player?.addListener(PlayerEventListener())
                player?.setPlayWhenReady(true)
                player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(trackSelector))
                playerView?.setPlayer(player)
                playerView?.setPlaybackPreparer(this)
                val mediaSources: Array<MediaSource?> = arrayOfNulls<MediaSource>(1)
                // Runs only for index 0, matching the single URI.
                for (i in 0..0) {
                    mediaSources[i] = buildMediaSource(uris[i], "", drmSessionManager)
                }

                mediaSource = mediaSources[0]

                // startWindow is -1 after resetState, meaning no saved window. The negated flag is
                // passed to prepare.
                val haveStartPosition = startWindow != -1
                if (haveStartPosition) {
                    player?.seekTo(startWindow, startPosition)
                }

                // The second argument resets the position only without a saved window, so a seek
                // made above is kept; the state reset flag is false.
                player?.prepare(mediaSource!!, !haveStartPosition, false)
            }
        }
    }

    /**
     * Wraps from the last index to 0, so with three items index 2 becomes 0; a null list throws
     * NullPointerException.
     */
    private fun moveToNextItem() {
        currentIndex = if (currentIndex == (fileList ?: throw NullPointerException()).size - 1) 0 else currentIndex + 1
    }

    /**
     * With three items, index 0 becomes 2; a null list throws NullPointerException.
     */
    private fun moveToPreviousItem() {
        // Wrap around to the last item when going back from the first one
        currentIndex = if (currentIndex == 0) (fileList ?: throw NullPointerException()).size - 1 else currentIndex - 1
    }

    /**
     * Runs on pause for videos. A visible controller is only hidden; otherwise it is shown and its
     * pause button is focused and clicked. Without a player nothing happens.
     */
    private fun pauseViaController() {

        try {
            if (player != null) {
                if (playerView != null && playerView!!.isControllerVisible) {
                    playerView?.hideController()
                    return
                }
                playerView?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
                return
            }

            return
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Loads fileList at currentIndex into currentModel and mediaId, sets title, orientation or
     * backdrop and fileUri, then either shows the resume dialog for a video with history or calls
     * initPlayer at once. Any exception shows the playback error message.
     */
    private fun playCurrent() {

        try {
            historySaved = false
            if (fileList != null && fileList!!.isNotEmpty()) {
                currentModel = fileList!![currentIndex]

                mediaId = fileList!![currentIndex].id
                val name = fileList!![currentIndex].title

                // A null path becomes empty; for audio, loadBackdrop then returns without showing
                // anything.
                val path = fileList!![currentIndex].path ?: ""

                setTitleText(name)
                // Video files are prepared synchronously only to read their size. A square frame
                // counts as landscape. 6 and 1 are the sensor-landscape and portrait orientation
                // constants, so 1920x1080 gives 6 and 720x1280 gives 1. An unreadable path throws,
                // is caught below, and nothing plays but a message.
                if (this.mediaType == "type_video") {
                    val mediaPlayer = MediaPlayer()
                    mediaPlayer.setDataSource(path)
                    mediaPlayer.prepare()
                    val videoWidth = mediaPlayer.videoWidth
                    val isLandscape = mediaPlayer.videoHeight <= videoWidth
                    mediaPlayer.release()
                    requestedOrientation = if (isLandscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    loadBackdrop(path)
                }

                // The URI comes from the model's file and not from the path string read above.
                fileUri = Uri.fromFile(currentModel?.file)

                if (this.mediaType == "type_video") {
                    val store = historyStore ?: throw NullPointerException()
                    val mediaId = mediaId ?: throw NullPointerException()
                    if (store.hasFile(mediaId)) {
                        playerView?.hideController()
                        // The method returns here without a player; initPlayer runs only from the
                        // dialog callback once a choice is made.
                        DialogUtils.showResumeDialog(this, name, object : MenuItemListener {
                            override fun onItemSelected(position: Int) {
                                // Choice 1 starts at zero, 2 resumes at the stored position, 3
                                // leaves, and any other value closes without playing. Choices 1
                                // and 2 set pendingSeek so the first ready state seeks to
                                // currentPosition.
                                when (position) {
                                    1 -> {
                                        currentPosition = 0L
                                        pendingSeek = true
                                    }
                                    2 -> {
                                        if (historyStore == null) {
                                            historyStore = ContinueWatchingDatabase(this@FilePlayerActivity)
                                        }

                                        pendingSeek = true
                                        currentPosition = historyStore!!.getPosition(mediaId.toString())
                                    }
                                    3 -> {
                                        onBackPressed()
                                        return
                                    }
                                    else -> return
                                }

                                initPlayer()
                            }
                        })
                        return
                    }
                }

                initPlayer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastHelper.showToast(getString(R.string.playback_error_message))
        }
    }

    /**
     * A null or empty list backs out; otherwise the item whose id matches is played, or the first
     * one when none matches.
     */
    private fun playById(itemId: String?) {
        if (fileList == null || fileList!!.isEmpty()) {
            onBackPressed()
        } else {
            currentIndex = indexOfId(itemId)
            playCurrent()
        }
    }

    /**
     * For a video that did not just end, the position goes to history, by updating an existing row
     * or by adding the model with its position set. Then state is saved and the player released.
     * DRM is released even when there is no player.
     */
    private fun releasePlayer() {
        val player = player
        if (player != null) {
            // Kept so a rebuild of the same item resumes here; previous and next overwrite it with
            // 0 right after this call.
            currentPosition = player.currentPosition
            pendingSeek = true
            if (!historySaved && this.mediaType == "type_video") {
                val historyStore = historyStore ?: throw NullPointerException()
                // File model saved to history if needed
                if (historyStore.hasFile(mediaId)) {
                    historyStore.let {
                        it.updatePosition(mediaId, player.currentPosition)
                    }
                } else {
                    if (currentModel != null) {
                        currentModel!!.position = (this.player ?: throw NullPointerException()).currentPosition
                    }

                    historyStore.addFile(currentModel)
                }
            }

            // savePlayerState runs after this seek, so startPosition reflects the seek to zero;
            // the played position is already in currentPosition and history.
            player.seekTo(0L)
            saveTrackParameters()
            savePlayerState()
            player.release()
            this.player = null
            this.mediaSource = null
            trackSelector = null
        }
        releaseDrm()
    }

    /**
     * Releases the media DRM instance once and clears the field, so a second call does nothing.
     */
    private fun releaseDrm() {

        if (mediaDrm != null) {

            mediaDrm!!.release()
            mediaDrm = null
        }
    }

    fun showLoading(show: Int) {}

    /**
     * Used for audio: shows the file's embedded picture as a backdrop and leaves the backdrop
     * hidden when the path is empty or no picture decodes. An unreadable path throws from
     * setDataSource, and playCurrent catches it.
     */
    private fun loadBackdrop(filePath: String?) {
        // Check if the file path is valid
        if (filePath.isNullOrEmpty()) {
            return
        }

        // Hide the backdrop until a picture is found
        findViewById<RelativeLayout>(R.id.rl_backdrop)?.visibility = View.GONE

        // Retrieve embedded picture from media file
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(filePath)
        val picture = mmr.embeddedPicture
        mmr.release()

        // Check if picture data exists
        if (picture == null) {
            return
        }

        // Decode bitmap
        val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.size)
        if (bitmap == null) {
            return
        }

        // Update UI visibility after successful decoding
        findViewById<RelativeLayout>(R.id.rl_backdrop)?.visibility = View.VISIBLE

        // Set the bitmap to the backdrop image view
        findViewById<ImageView>(R.id.iv_backdrop)?.setImageBitmap(bitmap)
    }

    fun onPlaybackError(released: Boolean) {

    }

    /**
     * Called by the player view when playback has to be prepared again; it only builds a player
     * when none exists.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    /**
     * Presses within one second add up. Each press drops the pending task, adds or subtracts 10000
     * ms and posts a new task, so only the last task seeks, from the position at that moment.
     * Forward, forward, rewind shows +10s and seeks 10000 ms ahead.
     */
    private fun seekBy10s(forward: Boolean) {
        try {
            val player = player ?: return
            val overlay = overlayHandler
            // Removing all callbacks cancels the earlier pending seek, so the gathered offset is
            // applied just once.
            overlay?.removeCallbacksAndMessages(null) ?: throw NullPointerException()

            seekOffset += if (forward) 10_000 else -10_000

            // Negative values already carry a minus sign, so only positive ones get a plus: -20000
            // shows -20s and 0 shows 0s.
            if (seekOffset > 0)
                seekOverlayText?.text = "+${seekOffset / 1000}s"
            else
                seekOverlayText?.text = "${seekOffset / 1000}s"
            // Show overlay and perform the seek after a short delay (1 Sec)
            seekOverlayLayout?.visibility = View.VISIBLE
            val handler = overlayHandler ?: throw NullPointerException()
            handler.postDelayed({
                player.seekTo(player.currentPosition + seekOffset)
                seekOffset = 0
                seekOverlayLayout?.visibility = View.GONE
            }, 1000)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setTitleText(text: String?) {
        titleView?.text = text
    }

    /**
     * One instance is added to each player built in initPlayer. It reports unsupported tracks,
     * keeps the start state while in error, drives the progress bar and pending seek, and moves on
     * at the end.
     */
    private inner class PlayerEventListener : Player.EventListener {

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray
        ) {
            // A new array object means a new set of groups; the same object seen again shows no
            // messages.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // Each message appears when renderers of that type exist but none can play the
                    // tracks offered.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_audio))
                    }
                }

                lastTrackGroups = trackGroups
            }
        }

        /**
         * The window and position are saved only while the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            val player = player
            if (player != null && player.playerError != null) {
                savePlayerState()
            }
        }

        /**
         * Only when the activity is finishing or destroyed does an error release the player here;
         * otherwise nothing is done in this method.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (isFinishing || isDestroyed) {
                onPlaybackError(true)
                releasePlayer()
            }
        }

        /**
         * Buffering shows the progress bar. Ready hides it and applies a pending seek. Ended ends the item.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    progressBar?.visibility = View.VISIBLE
                }

                Player.STATE_READY -> {
                    showLoading(0)
                    progressBar?.visibility = View.GONE

                    try {
                        // pendingSeek is cleared before seeking, so the ready state reached after
                        // this seek does not seek again.
                        if (player != null && pendingSeek) {
                            pendingSeek = false
                            player?.seekTo(currentPosition)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Player.STATE_ENDED -> {
                    // Playback finished: drop the saved position and move on
                    if (this@FilePlayerActivity.mediaType == "type_video") {
                        // The finished video's history row is removed and historySaved is set, so
                        // the release done by the next button does not store it again.
                        val store = historyStore ?: throw NullPointerException()
                        if (store.hasFile(this@FilePlayerActivity.mediaId)) {
                            historyStore!!.deleteFile(this@FilePlayerActivity.mediaId)
                            historySaved = true
                        }
                    }
                    // The click runs the next path in onClick: the player is released, and the
                    // following item plays, wrapping to the first after the last.
                    getNextButton()?.performClick()
                }
            }

        }

    }


    /**
     * Moves to the next of the five resize modes, wrapping from index 4 back to 0. It applies the
     * mode, stores the index and shows the mode's name for three seconds, then returns the new
     * mode.
     */
    private fun cycleAspectRatio(): Int {
        aspectMode = (aspectMode + 1) % RESIZE_MODES.size
        resizeMode = RESIZE_MODES[aspectMode]

        if (playerView != null) {

            val aspectLayout = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val aspectText = findViewById<TextView>(R.id.app_aspect_ratio_text)
            val view = playerView ?: throw NullPointerException()
            view.setResizeMode(resizeMode)

            // Labels follow the order of RESIZE_MODES, so index 3 is fill and index 4 is zoom.
            val aspectRatioString = when (aspectMode) {
                0 -> R.string.exo_fit
                1 -> R.string.exo_fixed_width
                2 -> R.string.exo_fixed_height
                3 -> R.string.exo_fill
                4 -> R.string.exo_zoom
                else -> -1
            }

            if (aspectRatioString != -1) {
                aspectText.text = getString(aspectRatioString)
            }

            AppPreferences.setAspectRatioIndex(aspectMode)

            aspectLayout.visibility = View.VISIBLE

            // One handler for every press, so a new press drops the earlier hide.
            val handler = uiHandler ?: throw NullPointerException()
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ aspectLayout.visibility = View.GONE }, 3000)

        }

        return resizeMode
    }

    /**
     * Every key press that reaches the activity hides the controller, and onKeyUp shows it again
     * on release.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Previous and next release the current player first, so history and position are written for
     * the old item, then change the index and start the new item at position zero.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_aspect_ratio -> {

                cycleAspectRatio()
            }
            R.id.btn_player_tracker -> {
                TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)

            }

            R.id.exo_prevv -> {
                releasePlayer()
                moveToPreviousItem()
                currentPosition = 0L
                playCurrent()
                return
            }
            R.id.exo_nextt -> {
                releasePlayer()
                moveToNextItem()
                currentPosition = 0L
                playCurrent()
                return
            }
            R.id.exo_reww -> {
                seekBy10s(false)
            }
            R.id.exo_ffwdd -> seekBy10s(true)
        }
    }

    /**
     * Ids are compared ignoring case and the first match wins; no match gives 0, and a null list
     * throws NullPointerException.
     */
    private fun indexOfId(itemId: String?): Int {

        for (index in 0 until (fileList?.size ?: throw NullPointerException())) {
            if (fileList!![index].id.equals(itemId, true)) {
                return index
            }
        }

        return 0
    }

    /**
     * The fullscreen flag is set before super.onCreate and setContentView. The start state comes
     * from the bundle or from defaults, and the handlers are created before initFromIntent starts
     * playback, since seeking and the aspect overlay need them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)

        context = this

        playerView = findViewById<PlayerView?>(R.id.playerView)
        progressBar = findViewById<ProgressBar?>(R.id.progressBar)
        seekOverlayText = findViewById<TextView?>(R.id.tv_seek_overlay)

        seekOverlayLayout = findViewById<LinearLayout?>(R.id.ll_seek_overlay)


        historyStore = ContinueWatchingDatabase(this)
        dataSourceFactory = buildDataSourceFactory()

        // The shared cookie manager is installed as the process-wide default only if it is not
        // already the default.
        val cookieHandler = CookieHandler.getDefault()
        if(cookieHandler !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // The stored index is used directly to pick from RESIZE_MODES, so it must be in the range
        // 0 to 4.
        aspectMode = AppPreferences.getAspectRatioIndex()
        resizeMode = RESIZE_MODES[aspectMode]
        playerView?.setResizeMode(resizeMode)

        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()

        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            startWindow = savedInstanceState.getInt("window")
            startPosition = savedInstanceState.getLong("position")
            // The first ready state seeks to currentPosition, so it must hold the restored position.
            currentPosition = startPosition
        } else {
            // Without a bundle the selector starts from default parameters, and resetState marks
            // that there is no saved window or position.
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetState()
        }

        pauseButton = findViewById<ImageButton?>(R.id.exo_pause)
        playButton = findViewById<ImageButton?>(R.id.exo_play)

        prevButton = findViewById<ImageButton?>(R.id.exo_prevv)
        rewindButton = findViewById<ImageButton?>(R.id.exo_reww)
        forwardButton = findViewById<ImageButton?>(R.id.exo_ffwdd)
        nextButton = findViewById<ImageButton?>(R.id.exo_nextt)

        titleView = findViewById<TextView?>(R.id.exo_title)

        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)

        trackerButton = findViewById<ImageButton?>(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)

        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        // Created on the main thread, so the delayed seek and the overlay hiding run there and can
        // touch views.
        overlayHandler = Handler()

        uiHandler = Handler()

        initFromIntent()
    }


    /**
     * Focuses the pause button when it is showing, or else the play button, then shows the
     * controller so the focused control can be reached.
     */
    override fun onResume() {
        super.onResume()

        if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }

        playerView?.showController()

    }

    /**
     * Only videos are paused through the controller when the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()

        if (mediaType == "type_video") {
            pauseViaController()
        }
    }

    /**
     * releasePlayer overwrites currentPosition from the player and still writes the played
     * position to history.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentPosition = 0L
        releasePlayer()
    }

    /**
     * Pulls fresh parameters and position from a live player, then writes them under the keys
     * onCreate reads back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        savePlayerState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", startWindow)
        outState.putLong("position", startPosition)
    }

    /**
     * Without a selector the last copied parameters are kept.
     */
    private fun saveTrackParameters() {
        if (this.trackSelector != null) {
            trackSelectorParameters = this.trackSelector!!.parameters
        }
    }

    fun getNextButton(): ImageButton? = nextButton

    /**
     * When the controller is visible, the system bars are shown and pause or play gets focus for
     * key navigation; when it hides, immersive mode returns.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            this.showSystemUi()
            if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            this.hideSystemUi()
        }

    }

    private fun showSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The factory comes from the application object; buildMediaSource uses it for every source
     * type.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Key request properties are read as name and value pairs, so with an odd count the last name
     * is ignored: [a, 1, b] sets only a to 1. Any earlier media DRM is released before a new one
     * is created for the scheme.
     */
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDrmCallback = HttpMediaDrmCallback(licenseUrl, DemoApplication.getInstance(context).buildHttpDataSourceFactory())
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while(i < keyRequestPropertiesArray.size - 1) {
                httpDrmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }

        releaseDrm()
        mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(uuid, mediaDrm!!, httpDrmCallback, null, multiSession)
    }

    private fun buildMediaSource(
        uri: Uri?,
        extensionOverride: String,
        drmSessionManager: DefaultDrmSessionManager?
    ): MediaSource {
        // DASH, SmoothStreaming, HLS and progressive (C.TYPE_OTHER) each get their own factory. Any other type throws IllegalStateException.
        val type = Util.inferContentType(uri!!, extensionOverride)
        // DASH, SmoothStreaming and HLS parse manifests through filtering parsers that get the
        // download tracker's stream keys for this URI; the DRM manager may be null.
        return when (type) {
            C.TYPE_DASH -> {
                val factory = DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setManifestParser(com.google.android.exoplayer2.offline.FilteringManifestParser(com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(), getOfflineStreamKeys(uri)))
            factory.createMediaSource(uri)
            }
            C.TYPE_SS -> {
                val factory = com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setManifestParser(com.google.android.exoplayer2.offline.FilteringManifestParser(com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(), getOfflineStreamKeys(uri)))
            factory.createMediaSource(uri)
            }

            C.TYPE_HLS -> {
                val factory = com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                factory.setPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
            factory.createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                val factory = com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
            factory.createMediaSource(uri)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Defaults used without a bundle: play automatically, window -1 for no saved window, and an
     * unset start position.
     */
    private fun resetState() {
        this.autoPlay = true
        this.startWindow = -1
        this.startPosition = C.TIME_UNSET
    }

    /**
     * A negative content position is stored as 0; without a player nothing changes.
     */
    private fun savePlayerState() {
        val player = this.player
        if (player != null) {
            autoPlay = player.playWhenReady
            startWindow = player.currentWindowIndex
            startPosition = Math.max(0L, player.contentPosition)
        }
    }

    private fun getOfflineStreamKeys(uri: Uri?): List<com.google.android.exoplayer2.offline.StreamKey> {
        return DemoApplication.getInstance(context).getDownloadTracker().getOfflineStreamKeys(uri)
    }

    companion object {
        /**
         * The order must match the labels in cycleAspectRatio and the index stored in preferences.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )

        /**
         * One instance is shared by every activity instance and set as the default cookie handler
         * in onCreate, accepting cookies only from the original server.
         */
        private val cookieManager: CookieManager = CookieManager()

        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }
}
