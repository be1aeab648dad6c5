package com.zenvizo.xtreamproiptv.player;

import static com.zenvizo.xtreamproiptv.TestMedia.await;
import static com.zenvizo.xtreamproiptv.TestMedia.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sketch.playerprime.R;
import com.sun.net.httpserver.HttpServer;
import com.zenvizo.xtreamproiptv.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.ClockedAudioTrack.class)
public class ExternalVideoPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File movie;
    private HttpServer server;
    private ExternalVideoPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        movie = TestMedia.wav(new File(app.getCacheDir(), "Shared/movie.mp4"), 30);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private ExternalVideoPlayerActivity start(Intent intent) {
        intent.setClass(app, ExternalVideoPlayerActivity.class);
        activity = Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup().get();
        return activity;
    }

    /** Starts the activity that Android resolves the intent to, which must be this player. */
    private ExternalVideoPlayerActivity deliver(Intent intent) {
        assertEquals(ExternalVideoPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(intent);
    }

    private Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private PlayerView playerView() {
        return activity.findViewById(R.id.playerView);
    }

    private Player player() {
        return playerView().getPlayer();
    }

    private void awaitReady() throws InterruptedException {
        await(() -> player().getPlaybackState() == Player.STATE_READY);
    }

    private void hold() throws InterruptedException {
        player().setPlayWhenReady(false);
        awaitReady();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertUnsupported() {
        assertEquals("file not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(player());
    }

    /** Serves bytes that no extractor reads, so each prepare fails. */
    private String failingStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp4";
    }

    @Test
    public void viewPlaysWithTheLastPathSegmentAsTitle() throws Exception {
        deliver(view(Uri.fromFile(movie), "video/*"));
        assertEquals("movie.mp4", text(R.id.exo_title));
        awaitReady();

        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(movie)));
        assertUnsupported();
        start(new Intent(Intent.ACTION_VIEW).setType("video/*"));
        assertUnsupported();
    }

    @Test
    public void sendOfMediaPlaysTheStream() throws Exception {
        deliver(new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(movie)));
        awaitReady();
        deliver(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(movie)));
        awaitReady();

        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(movie)));
        assertUnsupported();
    }

    @Test
    public void timeshiftPlaysItsUrl() throws Exception {
        deliver(new Intent("timeshift").setType("video/*").putExtra("url", Uri.fromFile(movie).toString()));
        awaitReady();

        start(new Intent("timeshift").setType("video/*"));
        assertUnsupported();
    }

    @Test
    public void failingStreamIsRetriedFiveTimesThenGivesUp() throws Exception {
        start(view(Uri.parse(failingStream()), "video/*"));
        for (int attempt = 1; attempt <= 5; attempt++) {
            String toast = app.getString(R.string.play_back_error) + " (" + attempt + "/5 )";
            await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        await(() -> activity.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.playback_error_message), text(R.id.app_video_status_text));
        assertNull(ReflectionHelpers.getField(activity, "player"));
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void seekAspectRatioAndTrackControls() throws Exception {
        start(view(Uri.fromFile(movie), "video/*"));
        hold();
        player().seekTo(0);
        await(() -> player().getCurrentPosition() == 0);
        click(R.id.exo_ffwdd);
        click(R.id.exo_ffwdd);
        click(R.id.exo_reww);
        click(R.id.exo_ffwdd);
        assertEquals("+20s", text(R.id.tv_seek_overlay));
        idle(1100);
        assertEquals(20000, player().getCurrentPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());

        String[] labels = {"Fixed Width", "Fixed Height", "Fill", "Zoom", "Fit", "Fixed Width"};
        for (int i = 0; i < labels.length; i++) {
            click(R.id.btn_aspect_ratio);
            assertEquals(labels[i], text(R.id.app_aspect_ratio_text));
            assertEquals((i + 1) % 5, playerView().getResizeMode());
        }
        start(view(Uri.fromFile(movie), "video/*"));
        click(R.id.btn_aspect_ratio);
        assertEquals("Fixed Height", text(R.id.app_aspect_ratio_text));

        click(R.id.btn_player_tracker);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void mediaKeysControlPlayback() throws Exception {
        start(view(Uri.fromFile(movie), "video/*"));
        hold();
        playerView().hideController();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue("centre shows the hidden controller", playerView().isControllerVisible());

        playerView().hideController();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue("one press toggles once", player().getPlayWhenReady());
        assertTrue(playerView().isControllerVisible());
        playerView().hideController();
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().getPlayWhenReady());
        playerView().hideController();
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().getPlayWhenReady());
        playerView().hideController();
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause));
        assertTrue(player().getPlayWhenReady());
        assertTrue(playerView().isControllerVisible());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, playPause));
        assertFalse("with the controller shown the key only hides it", playerView().isControllerVisible());
        assertTrue(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player().getPlayWhenReady());

        player().setPlayWhenReady(false);
        player().seekTo(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals("+10s", text(R.id.tv_seek_overlay));
    }

    @Test
    public void behindLiveWindowPreparesThePlayerAgain() throws Exception {
        start(view(Uri.fromFile(movie), "video/*"));
        hold();
        SimpleExoPlayer live = (SimpleExoPlayer) player();
        List<Integer> states = new ArrayList<>();
        live.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                states.add(-1);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        live.createMessage((type, payload) -> {
            throw ExoPlaybackException.createForSource(new BehindLiveWindowException());
        }).send();
        await(() -> states.contains(-1) && states.get(states.size() - 1) == Player.STATE_READY);
        assertSame(live, player());
    }

    @Test
    public void rebuiltPlayerGoesOnFromThePositionReached() throws Exception {
        start(view(Uri.fromFile(movie), "video/*"));
        hold();
        player().seekTo(9000);
        await(() -> player().getCurrentPosition() == 9000);
        SimpleExoPlayer failed = (SimpleExoPlayer) player();
        failed.createMessage((type, payload) -> {
            throw new IllegalStateException("stream failed");
        }).send();
        await(() -> player() != failed && ReflectionHelpers.getField(activity, "player") != null);
        List<Long> seeks = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                seeks.add(newPosition.positionMs);
            }
        });
        await(() -> !seeks.isEmpty());
        assertEquals(9000L, (long) seeks.get(0));
    }
}
