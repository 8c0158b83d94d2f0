package app.player.selection;

import androidx.media2.exoplayer.external.source.TrackGroup;
import androidx.media2.exoplayer.external.trackselection.b_2;

import e1.e_2;

import java.util.List;

public final class FixedTrackSelection extends b_2 {

    private final int selectionReason;
    private final Object selectionData;

    public FixedTrackSelection(
            TrackGroup group, int track, int selectionReason, Object selectionData) {
        super(group, track);
        this.selectionReason = selectionReason;
        this.selectionData = selectionData;
    }

    @Override
    public void a(
            long playbackPositionUs,
            long bufferedDurationUs,
            long availableDurationUs,
            List queue,
            e_2[] mediaChunkIterators) {
        // Do nothing.
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public int getSelectionReason() {
        return selectionReason;
    }

    @Override
    public Object getSelectionData() {
        return selectionData;
    }
}
