/*
 * Builds the player's track dialog in two steps from the DefaultTrackSelector's current mapping.
 * The first dialog lists one entry per video, audio or text renderer that has track groups;
 * picking one opens ExoPlayer's TrackSelectionDialogBuilder for that renderer. The choice made
 * there is written back to the same selector.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The track dialog of the players: lists the player's video, audio and text renderers that have
 * tracks; the chosen one opens ExoPlayer's track dialog, which applies the choice through the
 * DefaultTrackSelector.
 */
public final class TrackSelectionHelper {
    private TrackSelectionHelper() {}

    public static void showTrackSelectionDialog(Activity activity, DefaultTrackSelector trackSelector, SimpleExoPlayer player) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        // Without a player or before tracks have been mapped there is nothing to list, so no
        // dialog opens.
        if (player == null || mappedTrackInfo == null) {
            return;
        }
        // renderers and labels are parallel lists: dialog entry which names renderer
        // renderers.get(which).
        List<Integer> renderers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int label;
            switch (player.getRendererType(i)) {
                case C.TRACK_TYPE_VIDEO: label = com.sketch.playerprime.R.string.video; break;
                case C.TRACK_TYPE_AUDIO: label = com.sketch.playerprime.R.string.audio; break;
                case C.TRACK_TYPE_TEXT: label = com.sketch.playerprime.R.string.text; break;
                // Other renderer types, such as metadata, are left out of the dialog.
                default: continue;
            }
            // Renderers with no track groups are dropped; with types video, audio, text where text
            // has none, the entries are video and audio, and entry 1 opens renderer 1.
            if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                renderers.add(i);
                labels.add(activity.getString(label));
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(com.sketch.playerprime.R.string.tracks)
                .setItems(labels.toArray(new String[0]), (dialog, which) ->
                        new TrackSelectionDialogBuilder(activity, labels.get(which), trackSelector, renderers.get(which)).build().show())
                .show();
    }
}
