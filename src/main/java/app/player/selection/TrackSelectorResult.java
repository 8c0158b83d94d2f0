/*
 * Pairs one renderer with one selection per index, with length taken from renderers; the
 * index-based checks need both arrays to be at least that long.
 */
package app.player.selection;

import java.util.Objects;

/**
 * The renderers and track selections chosen for a playback. The player library it was written
 * against is not in this build, so renderers and selections are plain objects.
 */
public final class TrackSelectorResult {
    public final int length;

    public final Object data;


    public final Object[] selections;


    public final Object[] renderers;

    public TrackSelectorResult(
        Object[] renderers, Object[] selections, Object data) {
        this.renderers = renderers;
        // The selections array is cloned (a shallow copy), so later writes to the caller's array
        // do not reach this result; renderers is kept as passed.
        this.selections = selections.clone();
        this.data = data;
        this.length = renderers.length;
    }


    /**
     * Compares only the entries at index, using Objects.equals, so two null entries count as
     * equal. A null other gives false, and an index past either array throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean areEquivalent(TrackSelectorResult other, int index) {
        if (other == null) {
            return false;
        }
        return Objects.equals(renderers[index], other.renderers[index])
            && Objects.equals(selections[index], other.selections[index]);
    }


    /**
     * A null renderer marks that slot as disabled.
     */
    public boolean isRendererEnabled(int index) {
        return renderers[index] != null;
    }

}
