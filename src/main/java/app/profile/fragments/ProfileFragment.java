/*
 * Builds a profile screen that shows account details and a list or grid of navigation entries,
 * each tagged with an integer id. onViewCreated runs loadMenuItems, bindUserInfo,
 * setupProfileButton and setupRecyclerView in that order, so menuItems is filled before the
 * adapter receives it. A tapped entry sends its id to onMenuItemSelected, which usually closes the
 * dashboard drawer and starts another activity. Views are found once through findCachedView and
 * kept in viewCache until onDestroyView clears it. A static slot holds one shared fragment
 * reference, which Companion.newInstance writes.
 */
package app.profile.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.AppConfig;
import com.zenvizo.xtreamproiptv.utils.DataHelper;
import com.zenvizo.xtreamproiptv.utils.Numbers;

import app.iptv.core.adapters.CategoryAdapter;
import app.iptv.core.callbacks.menu.MenuItemListener;
import app.iptv.core.settings.AccountSession;
import app.iptv.core.settings.AppPreferences;
import app.iptv.core.settings.StreamDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Profile / dashboard navigation fragment.
 */
public final class ProfileFragment extends Fragment {

    /**
     * Static holder through which callers reach the shared instance slot; it keeps no state of its
     * own.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Maps view ids to views from the current view hierarchy; it is created lazily on the first
     * lookup and emptied when the view is destroyed.
     */
    private HashMap viewCache;
    /**
     * Shared fragment reference; each newInstance call overwrites it, so only the most recently
     * created fragment is reachable here.
     */
    @Nullable
    private static ProfileFragment instance;

    /**
     * Menu model handed to the adapter; loadMenuItems clears and refills this same list object
     * rather than replacing it.
     */
    private final ArrayList<MenuItem> menuItems = new ArrayList<>();

    /**
     * Every method forwards to the static accessors on the outer class, so the companion and the
     * class share the one instance slot.
     */
    public static final class Companion {
        private Companion() {}

        /**
         * Delegates to the private constructor; the marker argument is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        /**
         * Creates a fresh fragment, stores it in the shared slot and returns it by reading the
         * slot back, so the caller receives the fragment just stored.
         */
        @Nullable
        public final ProfileFragment newInstance() {
            ProfileFragment.setInstance(new ProfileFragment());
            return ProfileFragment.getInstance();
        }

        public final void setInstance(@Nullable ProfileFragment profileFragment) {
            ProfileFragment.setInstance(profileFragment);
        }
    }

    /**
     * Returns the stored fragment instance.
     */
    @Nullable
    public static final ProfileFragment getInstance() {
        return ProfileFragment.instance;
    }

    /**
     * Stores the given fragment instance.
     */
    public static final void setInstance(@Nullable ProfileFragment profileFragment) {
        ProfileFragment.instance = profileFragment;
    }

    /**
     * Adds an item to the Fragment menu collection managed by this class.
     */
    private final void addMenuItem(int id, String title, Drawable icon) {
        MenuItem menuItem = new MenuItem();
        menuItem.setId(id);
        menuItem.setTitle(title);
        menuItem.setIcon(icon);
        // The list order follows the order of the addMenuItem calls.
        this.menuItems.add(menuItem);
    }

    /**
     * Closes the dashboard navigation drawer, if the fragment is hosted in one.
     */
    private final void closeDashboardDrawer() {
        // A null activity means the fragment is detached, and TV devices are skipped, so in both
        // cases this does nothing; only a DashboardActivity host is asked to close its drawer.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!Numbers.isTv(activity)) {
                if (activity instanceof DashboardActivity) {
                    ((DashboardActivity) activity).closeDrawer();
                }
            }
        }
    }

    /**
     * Builds the menu model, filtering items that are unnecessary for the current mode.
     */
    private final void loadMenuItems() {
        // Without a context no strings or drawables can be loaded, so the previous list is kept
        // unchanged.
        Context context = getContext();
        if (context != null) {
            // Clearing first keeps repeated calls from adding duplicate entries.
            this.menuItems.clear();
            // Local media (id 1) is offered only on non-TV devices.
            if (!Numbers.isTv(context)) {
                String string = getString(com.sketch.playerprime.R.string.android_local_media);
                addMenuItem(1, string, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_folder_nav));
            }
            // Recording (id 9) is left out when preferences report recording as disabled.
            if (!AppPreferences.instance.isRecordingDisabled()) {
                String string2 = getString(com.sketch.playerprime.R.string.recording);
                addMenuItem(9, string2, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_record));
            }
            // Catch-up (id 2) needs both a matching login type and a true hasTvArchive result for
            // category -1; case 2 of onMenuItemSelected opens that same category with type
            // tv_archive.
            if (Intrinsics.areEqual(AppPreferences.instance.getLoginType(), "xtream code api") && new StreamDatabase(getContext()).hasTvArchive("-1", "tv_archive", "tv_archive")) {
                String string3 = getString(com.sketch.playerprime.R.string.catch_up);
                addMenuItem(2, string3, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_catch_up));
            }
            // The entries from playlist through speed test are always added; ids do not follow
            // display order, e.g. playlist (10) comes before refresh (3).
            String string4 = getString(com.sketch.playerprime.R.string.playlist);
            addMenuItem(10, string4, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_play_playlist_nav));
            String string5 = getString(com.sketch.playerprime.R.string.refresh_movie_data);
            addMenuItem(3, string5, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_refresh));
            String string6 = getString(com.sketch.playerprime.R.string.settings);
            addMenuItem(4, string6, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_data_flow));
            String string7 = getString(com.sketch.playerprime.R.string.parental_control);
            addMenuItem(11, string7, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_password));
            String string8 = getString(com.sketch.playerprime.R.string.external_player);
            addMenuItem(12, string8, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_play_accent));
            String string9 = getString(com.sketch.playerprime.R.string.player_selection);
            addMenuItem(13, string9, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_player_setting));
            String string10 = getString(com.sketch.playerprime.R.string.app_themes);
            addMenuItem(5, string10, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_theme));
            String string11 = getString(com.sketch.playerprime.R.string.app_language);
            addMenuItem(8, string11, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_language));
            String string12 = getString(com.sketch.playerprime.R.string.speed_test);
            addMenuItem(15, string12, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_motor));
            // Purchase (18) and about (6) are both shown only while billing reports no purchase;
            // after a purchase the list goes straight from speed test (15) to logout (7).
            if (!AppConfig.billing.isPurchased()) {
                String string13 = getString(com.sketch.playerprime.R.string.in_app_purchase);
                addMenuItem(18, string13, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_shopping_cart));
            }
            if (!AppConfig.billing.isPurchased()) {
                String string14 = getString(com.sketch.playerprime.R.string.about);
                addMenuItem(6, string14, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_information_white));
            }
            // Logout (7) is always the last entry.
            String string15 = getString(com.sketch.playerprime.R.string.logout);
            addMenuItem(7, string15, ContextCompat.getDrawable(context, com.sketch.playerprime.R.drawable.ic_logout_gray));
        }
    }

    /**
     * Starts a refresh of all data.
     */
    private final void refreshMovieData() {
        // Requests a refresh with the "all" scope; the callback is built with the same context.
        Context context = getContext();
        if (context != null) {
            DataHelper.refreshData(context, "all", new RefreshCallback(context));
        }
    }

    /**
     * Configures the profile menu RecyclerView with the menu adapter.
     */
    private final void setupRecyclerView() {
        Context context = getContext();
        if (context != null) {
            // TVs and tablets get a two-column grid; other devices get a single vertical list.
            RecyclerView recyclerView = (RecyclerView) findCachedView(com.sketch.playerprime.R.id.recyclerView);
            if (recyclerView != null) {
                recyclerView.setLayoutManager((Numbers.isTv(context) || Numbers.isTablet(context)) ? new GridLayoutManager(context, 2) : new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            }
            // The adapter receives menuItems and a listener that forwards each clicked id to
            // onMenuItemSelected.
            RecyclerView recyclerView2 = (RecyclerView) findCachedView(com.sketch.playerprime.R.id.recyclerView);
            if (recyclerView2 != null) {
                recyclerView2.setAdapter(new CategoryAdapter(context, this.menuItems, new MenuItemListener() {
                    @Override
                    public void onMenuItemClick(int itemId) {
                        ProfileFragment.this.onMenuItemSelected(itemId);
                    }
                }));
            }
        }
    }

    /**
     * Renders the active account name, username, and expiry details.
     */
    private final void bindUserInfo() {
        String username;
        TextView textView = (TextView) findCachedView(com.sketch.playerprime.R.id.tvName);
        if (textView != null) {
            // The name view shows the raw account name, even when it is null or empty.
            textView.setText(AccountSession.instance.getName());
        }
        // The detail line uses the account name and falls back to the username when the name is
        // null or empty; e.g. name "" and username "u1" gives "u1".
        CharSequence name = AccountSession.instance.getName();
        if (name == null || name.length() == 0) {
            username = AccountSession.instance.getUsername();
        } else {
            username = AccountSession.instance.getName();
        }
        TextView tvUsername = (TextView) findCachedView(com.sketch.playerprime.R.id.tvUsername);
        if (tvUsername != null) {
            // The label is wrapped in white bold HTML, and a null username becomes an empty
            // string.
            tvUsername.setText(Numbers.fromHtml("<font color='#ffffff'><b>" + getString(com.sketch.playerprime.R.string.name) + ":</b></font> " + (username == null ? "" : username)));
        }
        // For the M3U login type the URL view is hidden, although its expiry text is still set
        // below.
        if (Intrinsics.areEqual(AppPreferences.instance.getLoginType(), "xtream code m3u")) {
            TextView textView2 = (TextView) findCachedView(com.sketch.playerprime.R.id.tvURL);
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        TextView textView3 = (TextView) findCachedView(com.sketch.playerprime.R.id.tvURL);
        if (textView3 != null) {
            // A null expiry is shown as an empty string after the label.
            String expiry = Numbers.getExpiry(getContext());
            textView3.setText(Numbers.fromHtml("<font color='#ffffff'><b>" + getString(com.sketch.playerprime.R.string.account_expiry_date) + "</b></font> " + (expiry != null ? expiry : "")));
        }
    }

    /**
     * Looks an id up in the root view only when the cache has no view for it, and returns null
     * before a view exists. An id that is not found is stored as null, so the next request
     * searches again.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Executes the requested profile or dashboard menu action.
     */
    public final void onMenuItemSelected(int itemId) {
        // Ids match those given in loadMenuItems; any id without a case reaches default and does
        // nothing. Cases 1 to 4 and 7 close the drawer before any null check, while 5, 6, 8 to 15
        // and 17 close it only once an activity or context is present.
        switch (itemId) {
            case 1:
                closeDashboardDrawer();
                startActivity(new Intent(getContext(), MainActivity.class));
                return;
            case 2:
                closeDashboardDrawer();
                // Opens the stream list for category -1 with type tv_archive, the same values
                // loadMenuItems checks before showing this entry.
                CategoryModel categoryModel2 = new CategoryModel();
                categoryModel2.setTitle(getString(com.sketch.playerprime.R.string.all));
                categoryModel2.setCategoryId("-1");
                categoryModel2.setCategoryType("tv_archive");
                Intent intent = new Intent(getContext(), StreamWithCatActivity.class);
                intent.putExtra("model", categoryModel2);
                startActivity(intent);
                return;
            case 3:
                closeDashboardDrawer();
                // Closes the drawer first, then starts the refresh, which itself needs a context.
                refreshMovieData();
                return;
            case 4:
                closeDashboardDrawer();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The settings screen is started from the host activity rather than from the
                    // fragment.
                    activity.startActivity(new Intent(activity, SettingActivity.class));
                    return;
                }
                return;
            case 5:
                FragmentActivity activity1 = getActivity();
                if (activity1 != null) {
                    closeDashboardDrawer();
                    activity1.startActivity(new Intent(activity1, ThemeActivity.class));
                    return;
                }
                return;
            case 6:
                FragmentActivity activity2 = getActivity();
                if (activity2 != null) {
                    closeDashboardDrawer();
                    Intent intent2 = new Intent(activity2, AboutActivity.class);
                    startActivity(intent2);
                }
                return;
            case 7:
                closeDashboardDrawer();
                Context context3 = getContext();
                if (context3 != null) {
                    // Logout is passed to DataHelper together with the context; this fragment does
                    // nothing more afterwards.
                    DataHelper.logout(context3);
                    return;
                }
                return;
            case 8:
                Context context4 = getContext();
                if (context4 != null) {
                    closeDashboardDrawer();
                    Intent intent3 = new Intent(context4, AppLanguageActivity.class);
                    context4.startActivity(intent3);
                    return;
                }
                return;
            case 9:
                Context context5 = getContext();
                if (context5 != null) {
                    closeDashboardDrawer();
                    Intent intent4 = new Intent(context5, RecordingActivity.class);
                    context5.startActivity(intent4);
                    return;
                }
                return;
            case 10:
                Context context6 = getContext();
                if (context6 != null) {
                    closeDashboardDrawer();
                    // Same category setup as case 2, but with type playlist.
                    CategoryModel categoryModel3 = new CategoryModel();
                    categoryModel3.setTitle(getString(com.sketch.playerprime.R.string.all));
                    categoryModel3.setCategoryId("-1");
                    categoryModel3.setCategoryType("playlist");
                    Intent intent5 = new Intent(getContext(), StreamWithCatActivity.class);
                    intent5.putExtra("model", categoryModel3);
                    context6.startActivity(intent5);
                    return;
                }
                return;
            case 11:
                Context context7 = getContext();
                if (context7 != null) {
                    closeDashboardDrawer();
                    Intent intent6 = new Intent(context7, ParentalControlActivity.class);
                    context7.startActivity(intent6);
                    return;
                }
                return;
            case 12:
                Context context8 = getContext();
                if (context8 != null) {
                    closeDashboardDrawer();
                    Intent intent7 = new Intent(context8, AddedExternalPlayerActivity.class);
                    context8.startActivity(intent7);
                    return;
                }
                return;
            case 13:
                Context context9 = getContext();
                if (context9 != null) {
                    closeDashboardDrawer();
                    Intent intent8 = new Intent(context9, PlayerSelectionActivity.class);
                    context9.startActivity(intent8);
                    return;
                }
                return;
            case 14:
                Context context12 = getContext();
                if (context12 != null) {
                    closeDashboardDrawer();
                    Intent intent11 = new Intent(context12, EPGActivity.class);
                    context12.startActivity(intent11);
                    return;
                }
                return;
            case 15:
                Context context10 = getContext();
                if (context10 != null) {
                    closeDashboardDrawer();
                    Intent intent9 = new Intent(context10, SpeedTestActivity.class);
                    context10.startActivity(intent9);
                    return;
                }
                return;
            case 17:
                Context context11 = getContext();
                if (context11 != null) {
                    closeDashboardDrawer();
                    // The intent names the target class and also carries the action BackUp.
                    Intent intent10 = new Intent(context11, BackUpActivity.class).setAction("BackUp");
                    context11.startActivity(intent10);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Configures the profile screen and guides the user to the account info editor.
     */
    public final void setupProfileButton() {
        // Hides the manage-profile label, leaving the arrow image as the only link to the account
        // info screen.
        TextView textView = (TextView) findCachedView(com.sketch.playerprime.R.id.tvManageProfile);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        ((ImageView) findCachedView(com.sketch.playerprime.R.id.iv_next)).setOnClickListener(new View.OnClickListener() {

            // Closes the drawer before opening the account info screen.
            @Override
            public final void onClick(View view) {
                ProfileFragment.closeDashboardFrom(ProfileFragment.this);
                ProfileFragment.this.startActivity(new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class));
            }
        });
    }

    /**
     * Closes the dashboard navigation drawer on behalf of the given fragment.
     */
    public static final /* synthetic */ void closeDashboardFrom(ProfileFragment fragment) {
        // Static bridge that lets the anonymous click listener reach the private
        // closeDashboardDrawer.
        fragment.closeDashboardDrawer();
    }

    /**
     * The order matters: menuItems must be filled before setupRecyclerView hands the list to the
     * adapter, and the arrow's listener is attached before the login-type check below.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        loadMenuItems();
        bindUserInfo();
        setupProfileButton();
        // For the M3U login type the arrow becomes INVISIBLE, so it keeps its layout space while
        // still holding its click listener.
        if (Intrinsics.areEqual(AppPreferences.instance.getLoginType(), "xtream code m3u")) {
            ImageView imageView = (ImageView) findCachedView(com.sketch.playerprime.R.id.iv_next);
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
        setupRecyclerView();
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // The layout is inflated without being attached; the fragment's container attaches the
        // returned view.
        return layoutInflater.inflate(com.sketch.playerprime.R.layout.fragment_profile, viewGroup, false);
    }

    /**
     * Clearing the cache here means a recreated view is searched anew instead of returning views
     * from the destroyed hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Leaves the map allocated but empty; a null map from before the first lookup is skipped.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
