/*
 * Drives DashboardActivity under Robolectric, with the account and login type written to shared
 * preferences before each start, and checks its drawer header, the menu rows it lists for phone,
 * TV and tablet, and the screens those rows open. The helpers chain as follows: start builds the
 * activity, openDrawer shows the drawer, row binds an adapter row by position, click taps a row by
 * its title and settle plays out the drawer animation. The refresh tests run a local XtreamServer
 * whose port goes into the stored server URL, wait for the result toast, then count rows in the
 * StreamDatabase "streams" table. The billing flag and server are static or shared state, so
 * tearDown resets them after every test.
 */
package com.zenvizo.xtreamproiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sketch.playerprime.R;
import com.sun.net.httpserver.HttpServer;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.iptv.core.settings.StreamDatabase;
import app.profile.fragments.ProfileFragment;
import server.XtreamServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Stored preferences and databases are opened through this application context, so they are
     * what the activity reads once started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private DashboardActivity activity;

    /**
     * AppConfig.billing is static and outlives the test, so a purchase set by one test would
     * otherwise change the menu in the next.
     */
    @After
    public void tearDown() {
        AppConfig.billing.setPurchased(false);
        if (server != null) {
            server.stop(0);
        }
    }

    private void storeAccount(String name, String password, String loginType) {
        // When no stub server runs, the URL points at loopback port 1, where the test starts
        // nothing, so a refresh has no server to reach; failedRefreshIsReportedAndKeepsTheData
        // relies on this after stopping its server.
        String url = server == null ? "http://127.0.0.1:1" : "http://127.0.0.1:" + server.getAddress().getPort();
        // The exp_date string is the value the header formats into the expiry line asserted in
        // headerShowsTheAccount; the username is always "demo", which the M3U header shows when
        // name is empty.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("name", name)
                .putString("username", "demo").putString("password", password).putString("server_url", url)
                .putString("exp_date", "1924948800").apply();
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("login_type", loginType).apply();
    }

    private DashboardActivity start() {
        // setup() runs create, start, resume and visible, so the header and menu are bound before
        // any assertion; calling start again replaces the field, which later helpers read.
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        return activity;
    }

    private RecyclerView menu() {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Titles are read by binding each position into a fresh holder, so the list holds every
     * adapter item even if the RecyclerView has not laid out all rows.
     */
    private List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * A new holder of view type 0 is created and bound each call; clicks on its itemView reach the
     * listener the adapter attaches during binding, not a row that is on screen.
     */
    private View row(int position) {
        RecyclerView.Adapter adapter = menu().getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(menu(), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the assertion on the next
        // line holds without running frames.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    /** Clicks the menu row with that title, and returns the activity it started, if any. */
    private Intent click(int titleId) {
        // The row is found by its localized title, so a title missing from the menu gives index -1
        // and binding fails instead of clicking a wrong row.
        DrawerLayout drawer = openDrawer();
        row(menuTitles().indexOf(activity.getString(titleId))).performClick();
        settle();
        assertFalse("the drawer closes", drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the drawer's animation: Robolectric draws no frames, so the test draws them. */
    private void settle() {
        // The decor view is drawn into an off-screen bitmap sized like the window; 60 frames of 16
        // ms advance the looper by about 960 ms, enough for the drawer to finish closing.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            idle(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Refresh work completes outside the main looper, so real time passes with sleep while the
     * looper is advanced to deliver the toast; the loop gives up after 1000 rounds, about 10 s,
     * leaving the toast null.
     */
    private void awaitToast() throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle(Duration.ofMillis(10));
        }
    }

    /**
     * A new StreamDatabase is opened each call, so the count reflects what the activity has
     * committed so far.
     */
    private long storedStreams() {
        return DatabaseUtils.queryNumEntries(new StreamDatabase(app).getReadableDatabase(), "streams");
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(app.getString(id));
        }
        return titles;
    }

    @Test
    public void headerShowsTheAccount() {
        // With login type "xtream code api" the header shows the name, the formatted expiry and
        // the arrow to account info, and hides the manage-profile line.
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        assertEquals("Jane", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Name: Jane", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        TextView expiry = activity.findViewById(R.id.tvURL);
        assertEquals("Expiry Date: 2030-12-31", expiry.getText().toString());
        assertEquals(View.VISIBLE, expiry.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvManageProfile).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void m3uHeaderFallsBackToTheUsernameAndHidesExpiry() {
        // An empty name makes the header fall back to the stored username, and the M3U login type
        // hides the expiry line and leaves the arrow invisible but still taking space.
        storeAccount("", "demo123", "xtream code m3u");
        start();
        assertEquals("Name: demo", ((TextView) activity.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvURL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvManageProfile).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void phoneMenuListsEveryItemWithLogoutLast() {
        // On a phone every item is listed in this exact order with logout last, and the list uses
        // a layout manager other than a grid.
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        assertEquals(titles(R.string.android_local_media, R.string.recording, R.string.playlist, R.string.refresh_movie_data,
                R.string.settings, R.string.parental_control, R.string.external_player, R.string.player_selection,
                R.string.app_themes, R.string.app_language, R.string.speed_test, R.string.in_app_purchase, R.string.about,
                R.string.logout), menuTitles());
        assertFalse(menu().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    @Config(qualifiers = "television")
    public void tvMenuDropsLocalMediaAndUsesAGrid() {
        // recording_disabled removes the recording row and a completed purchase removes the
        // purchase row; the television qualifier also drops local media and about.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("recording_disabled", true).apply();
        AppConfig.billing.setPurchased(true);
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        assertEquals(titles(R.string.playlist, R.string.refresh_movie_data, R.string.settings, R.string.parental_control,
                R.string.external_player, R.string.player_selection, R.string.app_themes, R.string.app_language,
                R.string.speed_test, R.string.logout), menuTitles());
        // The TV grid has two columns.
        assertEquals(2, ((GridLayoutManager) menu().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUsesAGrid() {
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        assertTrue(menu().getLayoutManager() instanceof GridLayoutManager);
        // sw600dp alone switches to a grid but keeps the phone's local-media row.
        assertTrue(menuTitles().contains(app.getString(R.string.android_local_media)));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        // The two arrays are parallel: the title at index i must open the activity class at index
        // i.
        int[] titles = {R.string.android_local_media, R.string.recording, R.string.settings, R.string.parental_control,
                R.string.external_player, R.string.player_selection, R.string.app_themes, R.string.app_language,
                R.string.speed_test, R.string.about};
        List<Class<?>> screens = Arrays.asList(MainActivity.class, RecordingActivity.class, SettingActivity.class,
                ParentalControlActivity.class, AddedExternalPlayerActivity.class, PlayerSelectionActivity.class,
                ThemeActivity.class, AppLanguageActivity.class, SpeedTestActivity.class, AboutActivity.class);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(screens.get(i).getName(), click(titles[i]).getComponent().getClassName());
        }
        // The playlist row opens StreamWithCatActivity with a CategoryModel for the "-1" category
        // id, type "playlist" and the localized "all" title.
        Intent playlist = click(R.string.playlist);
        CategoryModel model = (CategoryModel) playlist.getSerializableExtra("model");
        assertEquals(StreamWithCatActivity.class.getName(), playlist.getComponent().getClassName());
        assertEquals("-1", model.getCategoryId());
        assertEquals("playlist", model.getCategoryType());
        assertEquals(app.getString(R.string.all), model.getTitle());
        // The purchase row starts no activity and leaves the drawer open, unlike every other row.
        DrawerLayout drawer = openDrawer();
        row(menuTitles().indexOf(activity.getString(R.string.in_app_purchase))).performClick();
        settle();
        assertNull("purchase has no case", shadowOf(activity).getNextStartedActivity());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Items 14 and 17 are reached through ProfileFragment's companion instance, not the
        // drawer; they start EPGActivity and BackUpActivity, the latter with action "BackUp".
        ProfileFragment fragment = ProfileFragment.companion.getInstance();
        fragment.onMenuItemSelected(14);
        assertEquals(EPGActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.onMenuItemSelected(17);
        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackUpActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals("BackUp", backup.getAction());
    }

    @Test
    public void refreshLoadsTheCatalogAndCatchUpAppears() throws Exception {
        // Port 0 lets the system pick a free port, which storeAccount then writes into server_url.
        server = XtreamServer.start(0, Paths.get("stubs/server/catalog.tsv"));
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        // The catch-up row is absent until a refresh has stored archive data.
        assertFalse(menuTitles().contains(app.getString(R.string.catch_up)));
        click(R.string.refresh_movie_data);
        awaitToast();
        // The stub catalog yields 6 streams, which the success toast reports and the table then
        // holds.
        assertEquals(app.getString(R.string.refresh_done, 6), ShadowToast.getTextOfLatestToast());
        assertEquals(6, storedStreams());

        // A new activity is started because the menu is built at start, so only a restart shows
        // the catch-up row.
        start();
        Intent catchUp = click(R.string.catch_up);
        CategoryModel model = (CategoryModel) catchUp.getSerializableExtra("model");
        assertEquals(StreamWithCatActivity.class.getName(), catchUp.getComponent().getClassName());
        assertEquals("tv_archive", model.getCategoryType());
        assertEquals("-1", model.getCategoryId());
    }

    @Test
    public void m3uRefreshReadsThePlaylistWithoutArchive() throws Exception {
        server = XtreamServer.start(0, Paths.get("stubs/server/catalog.tsv"));
        storeAccount("Jane", "demo123", "xtream code m3u");
        start();
        click(R.string.refresh_movie_data);
        awaitToast();
        assertEquals(app.getString(R.string.refresh_done, 6), ShadowToast.getTextOfLatestToast());
        // The M3U refresh still stores 6 streams but none with the "-1"/"tv_archive" archive
        // lookup, so catch-up would not appear.
        assertFalse(new StreamDatabase(app).hasTvArchive("-1", "tv_archive", "tv_archive"));
    }

    /**
     * A first good refresh fills the table so the later failures can prove they leave the 6 rows
     * in place.
     */
    @Test
    public void failedRefreshIsReportedAndKeepsTheData() throws Exception {
        server = XtreamServer.start(0, Paths.get("stubs/server/catalog.tsv"));
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        click(R.string.refresh_movie_data);
        awaitToast();
        ShadowToast.reset();

        // The wrong password makes the stub server refuse the login, and the failure toast carries
        // "login refused" as its reason.
        storeAccount("Jane", "wrong", "xtream code api");
        click(R.string.refresh_movie_data);
        awaitToast();
        assertEquals(app.getString(R.string.refresh_failed, "login refused"), ShadowToast.getTextOfLatestToast());
        assertEquals(6, storedStreams());

        // With the server stopped and cleared, the stored URL falls back to port 1; the failure
        // reason then comes from the connection error, so only the message prefix is checked.
        server.stop(0);
        server = null;
        ShadowToast.reset();
        storeAccount("Jane", "demo123", "xtream code api");
        click(R.string.refresh_movie_data);
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.refresh_failed, "")));
        assertEquals(6, storedStreams());
    }

    @Test
    public void logoutForgetsTheAccountAndLeaves() throws Exception {
        // Refreshing first puts rows in the streams table so that logout can be seen to empty it.
        server = XtreamServer.start(0, Paths.get("stubs/server/catalog.tsv"));
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        click(R.string.refresh_movie_data);
        awaitToast();
        click(R.string.logout);
        // Logout empties the whole "account" preferences file and the streams table, and finishes
        // the activity.
        assertTrue(app.getSharedPreferences("account", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, storedStreams());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountArrowOpensAccountInfo() {
        storeAccount("Jane", "demo123", "xtream code api");
        start();
        DrawerLayout drawer = openDrawer();
        // The header arrow closes the drawer and opens AccountInfoActivity.
        activity.findViewById(R.id.iv_next).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
