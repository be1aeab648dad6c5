/*
 * Builds the local media list and starts playback of a tapped file. Once storage read access is
 * granted, listFiles walks the whole shared storage tree through the recursive collect, sorting
 * each file into a video or audio list by its extension. Those lists are published to
 * VideoFilesHolder and AudioFilesHolder for the player, and are also concatenated into files,
 * whose order drives the on-screen titles. A tap sends the FileModel at the tapped position to
 * FilePlayerActivity as the "model" extra.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.base.common.utils.holders.AudioFilesHolder;
import app.core.base.common.utils.holders.VideoFilesHolder;

/**
 * Local media: lists the video and audio files of the device's shared storage; a tap plays one.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Extensions are compared after lowercasing, so entries here must stay lowercase; a file whose
     * extension is in neither list is skipped entirely.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "webm", "3gp", "avi", "mov", "ts");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "flac");

    /**
     * Videos first, then audios, in the same order as the titles handed to the adapter, so a
     * tapped list position indexes straight into this list.
     */
    private final List<FileModel> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sketch.playerprime.R.layout.activity_local_media);
        ListView list = findViewById(com.sketch.playerprime.R.id.lv_files);
        // Reads files at tap time, so the tap always resolves against the most recent listing.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, FilePlayerActivity.class);
            intent.putExtra("model", files.get(position));
            startActivity(intent);
        });
        // Lists at once when read access is already held; otherwise it asks, and the listing
        // happens later in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            listFiles();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission was requested; a denial leaves
        // the list empty until the screen is opened again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listFiles();
        }
    }

    private void listFiles() {
        List<FileModel> videos = new ArrayList<>();
        List<FileModel> audios = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), videos, audios);
        // Each holder gets a fresh instance, so the player sees exactly this scan's results.
        VideoFilesHolder.setFiles(videos);
        AudioFilesHolder.setFiles(audios);
        files.clear();
        files.addAll(videos);
        files.addAll(audios);
        List<String> titles = new ArrayList<>();
        for (FileModel file : files) {
            titles.add(file.getTitle());
        }
        ((ListView) findViewById(com.sketch.playerprime.R.id.lv_files)).setAdapter(
                new ArrayAdapter<>(this, com.sketch.playerprime.R.layout.item_file, com.sketch.playerprime.R.id.tv_file_title, titles));
    }

    private static void collect(File dir, List<FileModel> videos, List<FileModel> audios) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Sorting by path gives a stable order: siblings are visited alphabetically, and a
        // folder's whole subtree is listed before its next sibling.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, videos, audios);
                continue;
            }
            String name = child.getName();
            // lastIndexOf returns -1 for a name without a dot, so the whole name is used;
            // "Clip.MP4" gives "mp4", and a file named just "mp4" also counts as a video.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            boolean video = VIDEO_EXTENSIONS.contains(extension);
            if (video || AUDIO_EXTENSIONS.contains(extension)) {
                FileModel model = new FileModel();
                // The absolute path serves as both id and path, so a row keyed by file id in
                // ContinueWatchingDatabase is keyed by this path.
                model.setId(child.getAbsolutePath());
                model.setTitle(name);
                model.setPath(child.getAbsolutePath());
                model.setFile(child);
                model.setType(video ? "type_video" : "type_audio");
                // Only the immediate parent folder's name is kept, not its full path.
                model.setFolderName(dir.getName());
                (video ? videos : audios).add(model);
            }
        }
    }
}
