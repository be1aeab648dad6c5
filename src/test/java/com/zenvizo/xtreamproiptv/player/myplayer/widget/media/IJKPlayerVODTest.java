package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import static com.zenvizo.xtreamproiptv.TestMedia.await;
import static com.zenvizo.xtreamproiptv.TestMedia.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sketch.playerprime.R;
import com.zenvizo.xtreamproiptv.TestMedia;
import com.zenvizo.xtreamproiptv.player.myplayer.VideoViewExampleActivity;
import com.zenvizo.xtreamproiptv.player.myplayer.services.MediaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.ClockedAudioTrack.class)
public class IJKPlayerVODTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VideoViewExampleActivity activity;
    private IJKPlayerVOD view;

    @After
    public void tearDown() {
        if (view != null) {
            view.releaseMedia();
            // Each test starts as a new process would, with no player kept by the service.
            view.clearServicePlayer();
        }
    }

    private VideoViewExampleActivity start(Uri uri) {
        activity = Robolectric.buildActivity(VideoViewExampleActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        view = activity.findViewById(R.id.video_view);
        return activity;
    }

    private TextureRenderView texture() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextureRenderView) {
                return (TextureRenderView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no render view");
    }

    /** The host's compositor gives the texture view its surface. */
    private void surfaceReady() {
        texture().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
    }

    private void play() throws Exception {
        start(Uri.fromFile(TestMedia.wav(new File(app.getCacheDir(), "clip.wav"), 30)));
        surfaceReady();
        await(view::isPlaying);
    }

    private void hold() throws Exception {
        view.pause();
        view.seekTo(0);
        await(() -> !view.isPlaying() && view.getCurrentPosition() == 0);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOncePlayingWithTimeAndSeekBar() throws Exception {
        start(Uri.fromFile(TestMedia.wav(new File(app.getCacheDir(), "clip.wav"), 30)));
        assertFalse(view.isPlaying());
        assertEquals(View.GONE, visibility(R.id.app_video_loading));
        surfaceReady();
        assertEquals(View.VISIBLE, visibility(R.id.app_video_loading));
        await(view::isPlaying);
        assertEquals(View.GONE, visibility(R.id.app_video_loading));

        hold();
        view.seekTo(15000);
        await(() -> text(R.id.tv_time).equals("00:15/00:30"));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(500, seekBar.getProgress());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(750);
        drag.onProgressChanged(seekBar, 750, true);
        drag.onStopTrackingTouch(seekBar);
        await(() -> view.getCurrentPosition() == 22500);
        await(() -> text(R.id.tv_time).equals("00:22/00:30"));
    }

    @Test
    public void aResumePositionIsWhereTheMovieOpens() throws Exception {
        play();
        view.setVideoSource(Uri.fromFile(new File(app.getCacheDir(), "clip.wav")), true, 12000, "vod");
        await(view::isPlaying);
        long position = view.getCurrentPosition();
        assertTrue("opened at 12 s: " + position, position >= 12000 && position < 13000);
    }

    @Test
    public void hardwareDecodeReadsAFileUriThroughItsPath() throws Exception {
        app.getSharedPreferences("video_view", Context.MODE_PRIVATE).edit().putBoolean("hardware_decode", true).commit();
        play();
        assertEquals(View.VISIBLE, visibility(R.id.exo_decoder_hw));
    }

    private void touch(float x, float fromY, float toY) {
        View box = activity.findViewById(R.id.app_video_box);
        long down = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        if (toY != fromY) {
            box.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        }
        box.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** The controller bar shows in a window of its own, holding the ControllerView. */
    private boolean controllerBarShown() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View root : windows.getViews()) {
            ViewGroup content = root.findViewById(android.R.id.content);
            if (content != null && content.getChildAt(0) instanceof ControllerView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void controlsFollowTapsStateAndMediaKeys() throws Exception {
        play();
        assertEquals(View.VISIBLE, visibility(R.id.controls));
        assertEquals(View.VISIBLE, visibility(R.id.exo_pause));
        assertEquals(View.GONE, visibility(R.id.exo_play));
        hold();
        touch(100, 100, 100);
        assertEquals(View.GONE, visibility(R.id.controls));
        idle(400);
        touch(100, 100, 100);
        assertEquals(View.VISIBLE, visibility(R.id.controls));
        idle(7100);
        assertEquals("controls hide after their delay", View.GONE, visibility(R.id.controls));

        view.showControls(0);
        idle(400);
        assertEquals(View.VISIBLE, visibility(R.id.exo_play));
        assertEquals(View.GONE, visibility(R.id.exo_pause));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(controllerBarShown());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(controllerBarShown());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        await(view::isPlaying);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        await(() -> !view.isPlaying());
        assertTrue("a pause shows the controller bar", controllerBarShown());
        view.seekTo(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        await(view::isPlaying);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        await(() -> !view.isPlaying());
        view.seekTo(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        await(view::isPlaying);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        await(() -> !view.isPlaying());
    }

    @Test
    public void verticalSwipesSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        play();
        hold();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        float height = view.getHeight();
        touch(300, height * 0.9f, height * 0.4f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, visibility(R.id.app_video_volume_box));
        assertEquals((int) ((max / 2) * 100.0 / max) + "%", text(R.id.app_video_volume));

        touch(20, height * 0.9f, height * 0.7f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(View.VISIBLE, visibility(R.id.app_video_brightness_box));
        assertEquals(View.GONE, visibility(R.id.app_video_volume_box));
        assertEquals("70%", text(R.id.app_video_brightness));
        idle(600);
        assertEquals(View.GONE, visibility(R.id.app_video_brightness_box));
    }

    @Test
    public void aspectRatioCyclesSixModesResizesAndIsRestored() throws Exception {
        play();
        hold();
        texture().setVideoSize(1600, 900);
        String[] labels = {"Fill Parent", "Wrap Content", "Match Parent", "16:9", "4:3", "Fit Parent"};
        int[][] sizes = {{1067, 600}, {800, 450}, {800, 600}, {800, 450}, {800, 600}, {800, 450}};
        for (int i = 0; i < labels.length; i++) {
            assertEquals((i + 1) % 6, view.toggleAspectRatio());
            assertEquals(labels[i], text(R.id.app_aspect_ratio_text));
            texture().measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
            assertEquals(labels[i], sizes[i][0], texture().getMeasuredWidth());
            assertEquals(labels[i], sizes[i][1], texture().getMeasuredHeight());
        }
        view.toggleAspectRatio();
        view.toggleAspectRatio();
        assertEquals(View.VISIBLE, visibility(R.id.ll_aspect_ratio));
        idle(3100);
        assertEquals(View.GONE, visibility(R.id.ll_aspect_ratio));

        view.releaseMedia();
        start(Uri.fromFile(new File(app.getCacheDir(), "clip.wav")));
        view.toggleAspectRatio();
        assertEquals("Match Parent", text(R.id.app_aspect_ratio_text));
    }

    @Test
    public void trackMenuListsTracksAndStoresTheChoice() throws Exception {
        play();
        hold();
        RadioGroup video = new RadioGroup(activity);
        RadioGroup audio = new RadioGroup(activity);
        RadioGroup subtitles = new RadioGroup(activity);
        TextView noVideo = new TextView(activity);
        TextView noAudio = new TextView(activity);
        TextView noSubtitles = new TextView(activity);
        for (TextView label : new TextView[]{noVideo, noAudio, noSubtitles}) {
            label.setVisibility(View.GONE);
        }
        Dialog dialog = new Dialog(activity);
        dialog.show();
        view.setupTrackMenu(video, audio, subtitles, dialog, noVideo, noAudio, noSubtitles);
        assertEquals(View.VISIBLE, noVideo.getVisibility());
        assertEquals(View.GONE, noAudio.getVisibility());
        assertEquals(View.VISIBLE, noSubtitles.getVisibility());
        assertEquals(2, audio.getChildCount());
        assertEquals("Disable", ((RadioButton) audio.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) audio.getChildAt(1)).getText().toString().startsWith("0, audio/raw"));
        assertEquals(0, audio.getCheckedRadioButtonId());

        audio.check(audio.getChildAt(0).getId());
        assertEquals(-1, settings.AppPreferences.store.getAudioTrack());
        await(() -> TrackUtil.getSelectedTrack(MediaPlayerServiceHolder.player(view), ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == -1);
        idle(600);
        assertFalse(dialog.isShowing());
        audio.check(0);
        assertEquals(0, settings.AppPreferences.store.getAudioTrack());
        await(() -> TrackUtil.getSelectedTrack(MediaPlayerServiceHolder.player(view), ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == 0);
        audio.check(audio.getChildAt(0).getId());

        view.releaseMedia();
        play();
        hold();
        await(() -> TrackUtil.getSelectedTrack(MediaPlayerServiceHolder.player(view), ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == -1);
    }

    /** Reads the view's player through the hand-over that the view offers. */
    private static final class MediaPlayerServiceHolder {
        static tv.danmaku.ijk.media.player.IMediaPlayer player(IJKPlayerVOD view) {
            view.bindPlayerToService();
            return MediaPlayerService.getPlayer();
        }
    }

    @Test
    public void failingSourceIsRetriedFiveTimesThenShowsTheProblem() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[2048]);
        }
        start(Uri.fromFile(broken));
        surfaceReady();
        for (int attempt = 1; attempt <= 5; attempt++) {
            String toast = app.getString(R.string.play_back_error) + " (" + attempt + "/5)";
            await(() -> (int) ReflectionHelpers.getField(view, "playState") == -1);
            // the controls' auto-hide while the retry waits
            view.hideControls(true);
            await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        await(() -> visibility(R.id.app_video_status) == View.VISIBLE);
        assertEquals(app.getString(R.string.small_problem), text(R.id.app_video_status_text));
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void playerIsHandedToTheServiceAndBack() throws Exception {
        play();
        hold();
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        view.bindPlayerToService();
        assertEquals(0, MediaPlayerService.getPlayer().getCurrentPosition());
        assertSame(MediaPlayerService.getPlayer(), MediaPlayerServiceHolder.player(view));
        view.clearServicePlayer();
        assertNull(MediaPlayerService.getPlayer());
    }
}
