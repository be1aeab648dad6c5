/*
 * Downloads the logged-in account's live, movie and series lists and stores them in
 * StreamDatabase. For the m3u login type they come from one m3u_plus playlist split by URL path;
 * otherwise they come from the Xtream Codes JSON player API. refreshData moves the work off the
 * main thread and posts the outcome back. loadStreams builds rows with stream_type, stream_id,
 * name, category_id and url and replaces only the requested types. logout clears the session and
 * the database.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.iptv.core.settings.AccountSession;
import app.iptv.core.settings.AppPreferences;
import app.iptv.core.settings.StreamDatabase;
import app.profile.fragments.RefreshCallback;

/**
 * Loads the account's streams from its provider and forgets them at logout.
 */
public final class DataHelper {
    /** Stream type and the Xtream Codes player API action that lists it. */
    private static final String[][] DATA_SETS = {
            {"live", "get_live_streams"}, {"movie", "get_vod_streams"}, {"series", "get_series"}};
    /**
     * Captures the quoted value after group-title= in an #EXTINF line, which becomes the entry's
     * category.
     */
    private static final Pattern GROUP_TITLE = Pattern.compile("group-title=\"([^\"]*)\"");

    private DataHelper() {}

    /**
     * Replaces the stored streams of dataSet ("all", or one of live, movie, series) with the
     * provider's, off the main thread, then reports to callback on the main thread. A failure is
     * reported and keeps the stored streams.
     */
    public static void refreshData(Context context, String dataSet, RefreshCallback callback) {
        // The application context outlives an activity that may finish before the thread does.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                int count = loadStreams(appContext, dataSet);
                // Both outcomes are posted to the main looper, so the callback may touch views.
                // Only IOException and JSONException are turned into onRefreshFailed.
                mainHandler.post(() -> callback.onRefreshed(count));
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> callback.onRefreshFailed(e.getMessage()));
            }
        }).start();
    }

    private static int loadStreams(Context context, String dataSet) throws IOException, JSONException {
        AccountSession account = AccountSession.instance;
        String server = account.getServerUrl();
        if (server == null) {
            throw new IOException("no account");
        }
        String login = "username=" + Uri.encode(account.getUsername()) + "&password=" + Uri.encode(account.getPassword());
        boolean m3u = "xtream code m3u".equals(AppPreferences.instance.getLoginType());
        List<String> types = new ArrayList<>();
        List<ContentValues> streams = new ArrayList<>();
        // The playlist is fetched once, before the loop, and shared by every requested type.
        String playlist = m3u ? get(server + "/get.php?" + login + "&type=m3u_plus&output=ts") : null;
        for (String[] dataSetAction : DATA_SETS) {
            String type = dataSetAction[0];
            // An unknown dataSet matches no type, so replaceStreams receives two empty lists.
            if (!"all".equals(dataSet) && !type.equals(dataSet)) {
                continue;
            }
            types.add(type);
            if (m3u) {
                readPlaylist(playlist, type, streams);
                continue;
            }
            JSONArray items = new JSONArray(get(server + "/player_api.php?" + login + "&action=" + dataSetAction[1]));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues stream = new ContentValues();
                stream.put("stream_type", type);
                // Series entries carry series_id in place of stream_id, so it is checked first. A
                // missing stream_id on another entry throws JSONException and fails the whole
                // refresh.
                stream.put("stream_id", item.has("series_id") ? item.getString("series_id") : item.getString("stream_id"));
                stream.put("name", item.optString("name"));
                stream.put("category_id", item.optString("category_id"));
                stream.put("tv_archive", item.optInt("tv_archive"));
                // Playable URLs follow server/type/username/password/id.extension, with ts when
                // the entry names no container; series rows get no url.
                if (!type.equals("series")) {
                    stream.put("url", server + "/" + type + "/" + account.getUsername() + "/" + account.getPassword() + "/"
                            + stream.getAsString("stream_id") + "." + item.optString("container_extension", "ts"));
                }
                streams.add(stream);
            }
        }
        // The database changes only after every download and parse has succeeded, so a failure
        // midway leaves the stored streams as they were.
        new StreamDatabase(context).replaceStreams(types, streams);
        return streams.size();
    }

    /**
     * Adds the playlist's entries of the given type; the type is read from the stream URL's path
     * (/movie/, /series/, else live).
     */
    private static void readPlaylist(String playlist, String type, List<ContentValues> streams) {
        String info = null;
        // An #EXTINF line is held until the next non-comment line, which is taken as its URL.
        // Other # lines in between are skipped, and a URL with no preceding #EXTINF is ignored.
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                info = line;
            } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                String urlType = line.contains("/movie/") ? "movie" : line.contains("/series/") ? "series" : "live";
                if (urlType.equals(type)) {
                    String file = Uri.parse(line).getLastPathSegment();
                    Matcher group = GROUP_TITLE.matcher(info);
                    ContentValues stream = new ContentValues();
                    stream.put("stream_type", type);
                    // The id is the last path segment without its extension, so 1234.ts becomes
                    // 1234; the name is the text after the last comma of the #EXTINF line.
                    stream.put("stream_id", file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file);
                    stream.put("name", info.substring(info.lastIndexOf(',') + 1).trim());
                    stream.put("category_id", group.find() ? group.group(1) : "");
                    stream.put("url", line);
                    streams.add(stream);
                }
                info = null;
            }
        }
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails the refresh, and 401 gets its own message.
                throw new IOException(code == HttpURLConnection.HTTP_UNAUTHORIZED ? "login refused" : "server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the stream reports its end, then decodes the whole body as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Forgets the stored account and its streams, and leaves the dashboard.
     */
    public static void logout(Context context) {
        // The session and stored streams are cleared before an activity context is finished; any
        // other kind of context is left open.
        AccountSession.instance.clear();
        new StreamDatabase(context).clear();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
