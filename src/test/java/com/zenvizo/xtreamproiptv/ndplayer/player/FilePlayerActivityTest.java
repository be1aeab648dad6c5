/*
 * Runs FilePlayerActivity under Robolectric on short media files created on external storage,
 * reached through MainActivity's file list exactly as a user tap would. Shadows supply what the
 * host cannot: ShadowPictureRetriever returns registered cover art for a path, ShadowMediaPlayer
 * holds the clip durations, and TestMedia.ClockedAudioTrack is installed for playback. The helpers
 * split a launch into tap, which returns the intent MainActivity starts, and start, which builds
 * the player activity from it and keeps its controller for pause, destroy and recreate. Tests then
 * wait on the ExoPlayer state with TestMedia.await and check titles, orientation, seeking, aspect
 * ratio, continue-watching and restoring after rotation.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player;

import static com.zenvizo.xtreamproiptv.TestMedia.await;
import static com.zenvizo.xtreamproiptv.TestMedia.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sketch.playerprime.R;
import com.zenvizo.xtreamproiptv.TestMedia;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.base.common.storage.ContinueWatchingDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FilePlayerActivityTest.ShadowPictureRetriever.class, TestMedia.ClockedAudioTrack.class})
public class FilePlayerActivityTest {
    /** The host's retriever reads no file: the test registers the pictures that files embed. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowPictureRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Keyed by absolute path; a path with no entry gives null, so only the song appears to
         * embed a picture.
         */
        static final Map<String, byte[]> pictures = new HashMap<>();
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Only the path is kept, for getEmbeddedPicture to look up later.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return pictures.get(path);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File clip1;
    private File clip2;
    private File song;
    private FilePlayerActivity activity;
    private ActivityController<FilePlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // TestMedia.wav writes the files, the two clips under Movies and the song under Music,
        // which is the folder name the player later stores as the last folder.
        clip1 = TestMedia.wav(new File(storage, "Movies/clip1.mp4"), 30);
        clip2 = TestMedia.wav(new File(storage, "Movies/clip2.mp4"), 30);
        song = TestMedia.wav(new File(storage, "Music/song.mp3"), 30);
        for (File video : new File[]{clip1, clip2}) {
            // The shadow media player needs registered info for each source; both clips get a
            // 30000 ms duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        // A 4x4 PNG is enough for the player to have a picture to show as the song's backdrop.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowPictureRetriever.pictures.put(song.getAbsolutePath(), png.toByteArray());
        // Without this permission MainActivity would not list the files on storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Lists the files through MainActivity and taps the one with that title. */
    private Intent tap(String title) {
        // A fresh MainActivity is built each time, so the list reflects the files on storage at
        // that moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_files);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                // Tapping every matching row in a loop leaves the last match's intent as the next
                // started one; a title that matches nothing returns null.
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    private FilePlayerActivity play(String title) {
        return start(tap(title));
    }

    private FilePlayerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(FilePlayerActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private void awaitReady() throws InterruptedException {
        // The player may not exist yet when the activity starts, so null is checked before the
        // state.
        await(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
    }

    /** Records where each seek of the current player lands. */
    private List<Long> recordSeeks() {
        List<Long> seeks = new ArrayList<>();
        // Only seek discontinuities are recorded, so transitions between items or auto-advance do
        // not add entries.
        player().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seeks.add(newPosition.positionMs);
                }
            }
        });
        return seeks;
    }

    private void hold() throws InterruptedException {
        // Pausing lets the position stay put for the assertions that follow while the player still
        // reaches STATE_READY.
        player().setPlayWhenReady(false);
        awaitReady();
    }

    private void choose(int item) {
        // The latest dialog is the one the player showed most recently, whether the resume prompt
        // or the track chooser.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void mainActivityListsFilesAndOpensThePlayer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_files);
        // The list holds exactly the three created files, ordered clip1, clip2, then song.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("clip1.mp4", list.getAdapter().getItem(0));
        assertEquals("song.mp3", list.getAdapter().getItem(2));

        // Row 1 is clip2, so the intent carries its path and type "type_video".
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FileModel model = intent.getParcelableExtra("model");
        assertEquals(FilePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clip2.getAbsolutePath(), model.getPath());
        assertEquals("type_video", model.getType());
    }

    @Test
    public void videoPlaysWithTitleOrientationAndStoredLastFile() throws Exception {
        play("clip2.mp4");
        assertEquals("clip2.mp4", text(R.id.exo_title));
        hold();
        // The stored last_file_id is the clip's absolute path, and last_folder_name is the name of
        // its parent directory.
        assertEquals(6, activity.getRequestedOrientation());
        assertEquals(clip2.getAbsolutePath(), app.getSharedPreferences("local_media", Context.MODE_PRIVATE).getString("last_file_id", null));
        assertEquals("Movies", app.getSharedPreferences("local_media", Context.MODE_PRIVATE).getString("last_folder_name", null));

        List<ShadowMediaPlayer> sizeReaders = new ArrayList<>();
        // Every MediaPlayer created from now on reports a 720x1280 frame, so the next clip is
        // taller than wide and the requested orientation changes from 6 to 1.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 720);
            ReflectionHelpers.setField(shadow, "videoHeight", 1280);
            sizeReaders.add(shadow);
        });
        play("clip1.mp4");
        assertEquals(1, activity.getRequestedOrientation());
        // The player the activity used to read the frame size must be released, reaching END, once
        // the size is known.
        assertEquals("the size reader is released", ShadowMediaPlayer.State.END, sizeReaders.get(0).getState());
    }

    @Test
    public void audioShowsItsEmbeddedPicture() throws Exception {
        play("song.mp3");
        assertEquals("song.mp3", text(R.id.exo_title));
        hold();
        // The picture registered for the song makes the backdrop visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_backdrop).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAndTheEndPlaysTheNext() throws Exception {
        play("clip1.mp4");
        // Previous from the first clip wraps to the last video, and next from the last wraps to
        // the first; the song is not in the cycle, so after two more nexts clip1 is shown again.
        click(R.id.exo_prevv);
        assertEquals("clip2.mp4", text(R.id.exo_title));
        click(R.id.exo_nextt);
        assertEquals("clip1.mp4", text(R.id.exo_title));
        click(R.id.exo_nextt);
        click(R.id.exo_nextt);
        assertEquals("clip1.mp4", text(R.id.exo_title));

        // The clip shows its dialog before starting, and item 0 starts it without resuming.
        choose(0);
        awaitReady();
        // A seek to 29500 ms of the 30000 ms clip lets it reach its end, which must advance to
        // clip2 and drop clip1 from continue-watching.
        player().seekTo(29500);
        await(() -> text(R.id.exo_title).equals("clip2.mp4"));
        assertFalse("a video played to its end is removed", new ContinueWatchingDatabase(app).hasFile(clip1.getAbsolutePath()));
    }

    @Test
    public void seekPressesAddUpAndSeekOnce() throws Exception {
        play("song.mp3");
        hold();
        player().seekTo(0);
        await(() -> player().getCurrentPosition() == 0);
        List<Long> seeks = recordSeeks();
        // Three forward presses and one rewind sum to +10 +10 +10 -10 = +20 s, shown in the
        // overlay and applied as one seek.
        click(R.id.exo_ffwdd);
        click(R.id.exo_ffwdd);
        click(R.id.exo_ffwdd);
        click(R.id.exo_reww);
        assertEquals("+20s", text(R.id.tv_seek_overlay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
        // No seek happens within 900 ms of the last press; by 1100 ms the overlay hides and a
        // single seek lands at 0 + 20000 ms.
        idle(900);
        assertTrue(seeks.isEmpty());
        idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
        assertEquals(1, seeks.size());
        assertEquals(20000L, (long) seeks.get(0));

        // After the seek the sum starts again from zero, so three rewinds show -30 s.
        click(R.id.exo_reww);
        click(R.id.exo_reww);
        click(R.id.exo_reww);
        assertEquals("-30s", text(R.id.tv_seek_overlay));
    }

    @Test
    public void aspectRatioCyclesAndIsRestored() throws Exception {
        play("song.mp3");
        String[] labels = {"Fixed Width", "Fixed Height", "Fill", "Zoom", "Fit"};
        for (int i = 0; i < labels.length; i++) {
            click(R.id.btn_aspect_ratio);
            assertEquals(labels[i], text(R.id.app_aspect_ratio_text));
            // Each press moves to the next label, and the resize mode is (i + 1) % 5, so the fifth
            // press returns to mode 0, "Fit".
            assertEquals((i + 1) % 5, ((PlayerView) activity.findViewById(R.id.playerView)).getResizeMode());
        }
        click(R.id.btn_aspect_ratio);
        // Two more presses leave "Fixed Height" chosen, and the label stays visible until about 3
        // s pass.
        click(R.id.btn_aspect_ratio);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_aspect_ratio).getVisibility());
        idle(3100);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_aspect_ratio).getVisibility());

        // The new activity starts from the stored "Fixed Height", so one press gives "Fill".
        play("song.mp3");
        click(R.id.btn_aspect_ratio);
        assertEquals("Fill", text(R.id.app_aspect_ratio_text));
    }

    @Test
    public void trackButtonOpensTheTrackDialog() throws Exception {
        play("song.mp3");
        hold();
        click(R.id.btn_player_tracker);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The song has audio only, so the track dialog lists a single "Audio" entry.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("Audio", dialog.getListView().getAdapter().getItem(0));
    }

    @Test
    public void continueWatchingAsksAndResumes() throws Exception {
        play("clip1.mp4");
        hold();
        player().seekTo(12000);
        await(() -> player().getCurrentPosition() == 12000);
        // Destroying the activity saves the current position, 12000 ms, for the clip's path.
        controller.pause().stop().destroy();
        ContinueWatchingDatabase history = new ContinueWatchingDatabase(app);
        assertEquals(12000, history.getPosition(clip1.getAbsolutePath()));

        play("clip1.mp4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a saved position the activity shows a three-item dialog and creates no player until
        // one is chosen.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals(null, player());
        // Item 1 resumes at the saved 12000 ms, item 0 starts at 0, and item 2 closes the player.
        choose(1);
        List<Long> resumed = recordSeeks();
        await(() -> !resumed.isEmpty());
        assertEquals(12000L, (long) resumed.get(0));

        controller.pause().stop().destroy();
        play("clip1.mp4");
        choose(0);
        List<Long> restarted = recordSeeks();
        await(() -> !restarted.isEmpty());
        assertEquals(0L, (long) restarted.get(0));

        controller.pause().stop().destroy();
        play("clip1.mp4");
        choose(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsupportedDrmSchemeAndUnknownAbrAlgorithmClose() {
        // An unknown drm_scheme extra makes the activity toast the unsupported-scheme message and
        // finish before playing.
        Intent intent = tap("song.mp3").putExtra("drm_scheme", "no-such-scheme");
        start(intent);
        assertEquals(app.getString(R.string.error_drm_unsupported_scheme), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // An unknown abr_algorithm extra likewise toasts its error and finishes.
        start(tap("song.mp3").putExtra("abr_algorithm", "fastest"));
        assertEquals(app.getString(R.string.error_unrecognized_abr_algorithm), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTrackParametersAndPosition() throws Exception {
        play("song.mp3");
        hold();
        DefaultTrackSelector selector = (DefaultTrackSelector) ((com.google.android.exoplayer2.ExoPlayer) player()).getTrackSelector();
        // A track-selector parameter and a position are set before recreate so both can be seen to
        // survive it.
        selector.setParameters(selector.buildUponParameters().setPreferredAudioLanguage("deu"));
        player().seekTo(7000);
        await(() -> player().getCurrentPosition() == 7000);

        controller.recreate();
        activity = controller.get();
        awaitReady();
        long position = player().getCurrentPosition();
        // Playback may advance a little after restore, so any position in [7000, 8000) ms counts
        // as restored.
        assertTrue("restored at 7 s: " + position, position >= 7000 && position < 8000);
        assertEquals(0, player().getCurrentWindowIndex());
        DefaultTrackSelector restored = (DefaultTrackSelector) ((com.google.android.exoplayer2.ExoPlayer) player()).getTrackSelector();
        // The language is set as "deu" and read back after restore as "de".
        assertEquals("de", restored.getParameters().preferredAudioLanguages.get(0));
    }
}
