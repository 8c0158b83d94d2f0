/*
 * Keeps one fixed choice: a group, a track index in it, a reason code and optional data, all set
 * once in the constructor and never changed.
 */
package app.player.selection;

import java.util.List;

/**
 * A track selection that always selects one track of its group. The player library it was written
 * against is not in this build, so the group and chunk iterators are plain objects.
 */
public final class FixedTrackSelection {

    public final Object group;
    public final int track;

    private final int selectionReason;
    private final Object selectionData;

    public FixedTrackSelection(
            Object group, int track, int selectionReason, Object selectionData) {
        this.group = group;
        this.track = track;
        this.selectionReason = selectionReason;
        this.selectionData = selectionData;
    }

    /**
     * Every argument is ignored, because the choice does not change with playback position, buffer
     * or queue.
     */
    public void updateSelectedTrack(
            long playbackPositionUs,
            long bufferedDurationUs,
            long availableDurationUs,
            List queue,
            Object[] mediaChunkIterators) {
        // Do nothing.
    }

    /**
     * Always 0, the selection's only entry, whatever value track holds; the track index itself is
     * read from the public field.
     */
    public int getSelectedIndex() {
        return 0;
    }

    public int getSelectionReason() {
        return selectionReason;
    }

    public Object getSelectionData() {
        return selectionData;
    }
}
