package app.player.selection;

import androidx.media2.exoplayer.external.trackselection.d_2;
import androidx.media2.exoplayer.external.trackselection.e_2;

import m0.h_2;

public final class TrackSelectorResult {
    public final int length;

    public final Object data;


    public final e_2 selector;


    public final h_2[] renderers;

    public TrackSelectorResult(
        h_2[] renderers, d_2[] selections, Object data) {
        this.renderers = renderers;
        this.selector = new e_2(selections);
        this.data = data;
        this.length = renderers.length;
    }


    public boolean areEquivalent(TrackSelectorResult other, int index) {
        if (other == null) {
            return false;
        }
        return androidx.media2.exoplayer.external.util.e_2.a(renderers[index], other.renderers[index])
            && androidx.media2.exoplayer.external.util.e_2.a(selector.a(index), other.selector.a(index));
    }


    public boolean isRendererEnabled(int index) {
        return renderers[index] != null;
    }

}
