/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native engine that no registry serves. It hands
 * playback, tracks, track selection and timed text on to ExoPlayer 2.14.2 and reports back through
 * ijkplayer's listeners and info codes. setOption values are recorded, as the engine they tune is
 * not here; "start-on-prepared" (on unless set to 0) decides whether playback starts once prepared.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

/**
 * Plays media through an ExoPlayer that prepareAsync builds from the source that setDataSource
 * made, and the inner Events class turns ExoPlayer's events into ijkplayer listener calls and info
 * codes. Calls must go setDataSource, then prepareAsync; before that, player is null and most
 * methods do nothing or return 0. reset releases the ExoPlayer and forgets the source but keeps
 * listeners and options, so a replay needs a new setDataSource and prepareAsync.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_DEBUG = 3;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    private static int logLevel;
    /** Options by "category:name", as the app set them. */
    private final Map<String, Object> options = new LinkedHashMap<>();
    private Context context;
    private MediaSource mediaSource;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private boolean screenOnWhilePlaying;
    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    private boolean prepared;
    private boolean buffering;
    private boolean renderingStarted;
    private VideoSize videoSize = VideoSize.UNKNOWN;

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnTimedTextListener onTimedText;

    /**
     * Only stores the level; nothing in this stub reads it, unlike ijkplayer, where this native
     * call sets the engine's log level.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Values are only stored: setDataSource reads "1:user_agent" and prepareAsync reads
     * "4:start-on-prepared", and no other option has any effect, so the user agent must be set
     * before setDataSource.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context.getApplicationContext();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers == null ? Collections.emptyMap() : headers);
        Object userAgent = options.get(OPT_CATEGORY_FORMAT + ":user_agent");
        if (userAgent != null) {
            http.setUserAgent(userAgent.toString());
        }
        mediaSource = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(this.context, http))
                .createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(applicationContext(), Uri.parse(path), null);
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        context = applicationContext();
        mediaSource = new ProgressiveMediaSource.Factory(() -> new MediaDataSourceReader(dataSource))
                .createMediaSource(MediaItem.fromUri(Uri.parse("ijk:data-source")));
    }

    /** The engine takes no context; ExoPlayer needs one. */
    private static Context applicationContext() {
        try {
            // Fetches the application through reflection on android.app.ActivityThread; if that
            // lookup fails, the call throws IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareAsync() {
        if (mediaSource == null) {
            throw new IllegalStateException("no data source");
        }
        trackSelector = new DefaultTrackSelector(context);
        player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.addListener(new Events());
        player.setAudioAttributes(audioAttributes, false);
        if (surfaceHolder != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        } else if (surface != null) {
            player.setVideoSurface(surface);
        }
        player.setMediaSource(mediaSource);
        // Playback starts once ready unless start-on-prepared was set to the long 0; a String "0"
        // from the other setOption still starts it, since a Long never equals a String.
        player.setPlayWhenReady(!Long.valueOf(0L).equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared")));
        player.prepare();
        // Sent at once, before ExoPlayer has opened anything, because prepare() only begins
        // preparation.
        info(MEDIA_INFO_OPEN_INPUT, 0);
    }

    private void info(int what, int extra) {
        if (onInfo != null) {
            onInfo.onInfo(this, what, extra);
        }
    }

    /** Turns ExoPlayer's events into ijkplayer's callbacks. */
    private final class Events implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                if (onPrepared != null) {
                    onPrepared.onPrepared(IjkMediaPlayer.this);
                }
            } else if (state == Player.STATE_BUFFERING && prepared) {
                buffering = true;
                info(MEDIA_INFO_BUFFERING_START, 0);
            } else if (state == Player.STATE_READY && buffering) {
                buffering = false;
                info(MEDIA_INFO_BUFFERING_END, 0);
            } else if (state == Player.STATE_ENDED && onCompletion != null) {
                onCompletion.onCompletion(IjkMediaPlayer.this);
            }
            // Buffering progress is reported only on playback state changes, not while data keeps
            // arriving.
            if (onBufferingUpdate != null && player != null) {
                onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, player.getBufferedPercentage());
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Audio-only media has no first frame, so its start is the first time it plays.
            if (isPlaying && !renderingStarted && videoSize.width == 0) {
                renderingStarted = true;
                info(MEDIA_INFO_AUDIO_RENDERING_START, 0);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (!renderingStarted) {
                renderingStarted = true;
                info(MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            videoSize = size;
            if (size.unappliedRotationDegrees != 0) {
                info(MEDIA_INFO_VIDEO_ROTATION_CHANGED, size.unappliedRotationDegrees);
            }
            if (onVideoSizeChanged != null) {
                onVideoSizeChanged.onVideoSizeChanged(IjkMediaPlayer.this, size.width, size.height, getVideoSarNum(), getVideoSarDen());
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK && onSeekComplete != null) {
                onSeekComplete.onSeekComplete(IjkMediaPlayer.this);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (onError != null) {
                // extra carries ExoPlaybackException's type, not an ijkplayer error code.
                onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, error.type);
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
            if (onTimedText == null) {
                return;
            }
            StringBuilder text = new StringBuilder();
            for (Cue cue : cues) {
                if (cue.text != null) {
                    text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                }
            }
            onTimedText.onTimedText(IjkMediaPlayer.this, text.length() == 0 ? null : new IjkTimedText(text.toString()));
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
        surface = null;
        if (holder != null) {
            holder.setKeepScreenOn(screenOnWhilePlaying);
        }
        if (player != null) {
            if (holder == null) {
                player.clearVideoSurface();
            } else {
                player.setVideoSurfaceHolder(holder);
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        surfaceHolder = null;
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOn);
        }
    }

    @Override
    public void setAudioStreamType(int streamType) {
        audioAttributes = new AudioAttributes.Builder().setUsage(Util.getAudioUsageForStreamType(streamType))
                .setContentType(Util.getAudioContentTypeForStreamType(streamType)).build();
        if (player != null) {
            player.setAudioAttributes(audioAttributes, false);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            player.release();
            player = null;
        }
        mediaSource = null;
        prepared = buffering = renderingStarted = false;
        videoSize = VideoSize.UNKNOWN;
    }

    @Override
    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
        onBufferingUpdate = null;
        onSeekComplete = null;
        onVideoSizeChanged = null;
        onError = null;
        onInfo = null;
        onTimedText = null;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    @Override
    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /** 0 for live streams, whose duration is unknown. */
    @Override
    public long getDuration() {
        return player == null || player.getDuration() == C.TIME_UNSET ? 0 : player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return videoSize.width;
    }

    @Override
    public int getVideoHeight() {
        return videoSize.height;
    }

    @Override
    public int getVideoSarNum() {
        // The aspect ratio becomes a fraction over 1000: a pixel ratio of 1.333 gives 1333/1000,
        // not an exact ratio such as 4/3.
        return Math.round(videoSize.pixelWidthHeightRatio * 1000);
    }

    @Override
    public int getVideoSarDen() {
        return 1000;
    }

    /** A track of the media: its renderer, its group in that renderer, and its place in the group. */
    private static final class Track implements ITrackInfo {
        final int renderer;
        final int group;
        final int index;
        final int type;
        final Format format;

        Track(int renderer, int group, int index, int type, Format format) {
            this.renderer = renderer;
            this.group = group;
            this.index = index;
            this.type = type;
            this.format = format;
        }

        @Override
        public int getTrackType() {
            return type;
        }

        @Override
        public IjkMediaFormat getFormat() {
            return new IjkMediaFormat(format);
        }

        @Override
        public String getInfoInline() {
            StringBuilder inline = new StringBuilder(String.valueOf(format.sampleMimeType));
            if (format.width > 0) {
                inline.append(", ").append(format.width).append('x').append(format.height);
            }
            if (format.sampleRate > 0) {
                inline.append(", ").append(format.sampleRate).append(" Hz");
            }
            if (format.bitrate > 0) {
                inline.append(", ").append(format.bitrate / 1000).append(" kb/s");
            }
            return inline.toString();
        }

        @Override
        public String getLanguage() {
            return format.language;
        }
    }

    /** The video, audio and text tracks in renderer order; a track's place here is its stream index. */
    private List<Track> tracks() {
        List<Track> tracks = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mapped = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        if (mapped == null) {
            return tracks;
        }
        for (int renderer = 0; renderer < mapped.getRendererCount(); renderer++) {
            int type;
            switch (mapped.getRendererType(renderer)) {
                case C.TRACK_TYPE_VIDEO: type = ITrackInfo.MEDIA_TRACK_TYPE_VIDEO; break;
                case C.TRACK_TYPE_AUDIO: type = ITrackInfo.MEDIA_TRACK_TYPE_AUDIO; break;
                case C.TRACK_TYPE_TEXT: type = ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT; break;
                default: continue;
            }
            TrackGroupArray groups = mapped.getTrackGroups(renderer);
            for (int group = 0; group < groups.length; group++) {
                for (int index = 0; index < groups.get(group).length; index++) {
                    tracks.add(new Track(renderer, group, index, type, groups.get(group).getFormat(index)));
                }
            }
        }
        return tracks;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return tracks().toArray(new ITrackInfo[0]);
    }

    /**
     * stream is a position in the list that getTrackInfo returns, not a stream index in the
     * container; an index out of range, or a call before prepareAsync, does nothing.
     */
    public void selectTrack(int stream) {
        List<Track> tracks = tracks();
        if (stream < 0 || stream >= tracks.size()) {
            return;
        }
        Track track = tracks.get(stream);
        TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(track.renderer);
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(track.renderer, false)
                .setSelectionOverride(track.renderer, groups, new DefaultTrackSelector.SelectionOverride(track.group, track.index)));
    }

    public void deselectTrack(int stream) {
        List<Track> tracks = tracks();
        if (stream >= 0 && stream < tracks.size()) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(tracks.get(stream).renderer, true));
        }
    }

    /** The stream index of the selected track of that type, or -1 when none plays. */
    public int getSelectedTrack(int trackType) {
        if (player == null) {
            return -1;
        }
        List<Track> tracks = tracks();
        for (int stream = 0; stream < tracks.size(); stream++) {
            Track track = tracks.get(stream);
            // Only the selection's first track is compared, so an adaptive selection matches only
            // the track at its index 0.
            TrackSelection selection = player.getCurrentTrackSelections().get(track.renderer);
            if (track.type == trackType && selection != null
                    && trackSelector.getCurrentMappedTrackInfo().getTrackGroups(track.renderer).indexOf(selection.getTrackGroup()) == track.group
                    && selection.getIndexInTrackGroup(0) == track.index
                    && !trackSelector.getParameters().getRendererDisabled(track.renderer)) {
                return stream;
            }
        }
        return -1;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedText = listener;
    }

    /** Reads an IMediaDataSource for ExoPlayer. */
    private static final class MediaDataSourceReader extends BaseDataSource {
        private final IMediaDataSource source;
        private Uri uri;
        private long position;
        private long remaining;

        MediaDataSourceReader(IMediaDataSource source) {
            super(false);
            this.source = source;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            position = dataSpec.position;
            // With no length in the spec, the rest of the source is read: a size of 1000 at
            // position 200 leaves 800.
            remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : source.getSize() - position;
            transferStarted(dataSpec);
            return remaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int read = source.readAt(position, buffer, offset, (int) Math.min(length, remaining));
            if (read < 0) {
                return C.RESULT_END_OF_INPUT;
            }
            position += read;
            remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (uri != null) {
                uri = null;
                transferEnded();
            }
        }
    }
}
