/*
 * Looks up a download stored in ExoPlayer's download index by the stream's uri and hands back its
 * stream keys, so a player can limit itself to the downloaded part.
 */
package com.zenvizo.xtreamproiptv.player;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Looks up the stored downloads, so that the players can play the downloaded part of a stream.
 */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /**
     * The stream keys of a stored download of that uri (its id is the uri), and none otherwise.
     */
    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        try {
            // Downloads are looked up by the uri's string form as id; a null uri counts as not
            // downloaded.
            Download download = uri == null ? null : downloadIndex.getDownload(uri.toString());
            // A failed download is treated as absent, so the full stream is played.
            if (download != null && download.state != Download.STATE_FAILED) {
                return download.request.streamKeys;
            }
        } catch (IOException e) {
            // A read failure of the index is logged and treated as no download.
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
}
