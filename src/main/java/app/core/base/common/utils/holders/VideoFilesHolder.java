/*
 * Process-wide holder of the video list built by MainActivity.listFiles; setFiles swaps in a new
 * instance each time.
 */
package app.core.base.common.utils.holders;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.List;

/**
 * The local video files last listed, shared with the player. getInstance is null until they are
 * listed.
 */
public final class VideoFilesHolder {
    private static VideoFilesHolder instance;
    private final List<FileModel> files;

    private VideoFilesHolder(List<FileModel> files) {
        // The list is held as passed, so later changes to it show through getFiles.
        this.files = files;
    }

    public static VideoFilesHolder getInstance() {
        return instance;
    }

    public static void setFiles(List<FileModel> files) {
        instance = new VideoFilesHolder(files);
    }

    public List<FileModel> getFiles() {
        return files;
    }
}
