/*
 * Shows an icon with an arrow view in one inflated layout, both bound by initViews. Callers swap
 * the icon image and toggle the arrow, which MediaStatusBar uses as a selection marker.
 */
package polaris.downloader.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaArrowIcon extends FrameLayout {
    private ImageView arrow;
    private ImageView icon;

    /**
     * A hidden arrow is set INVISIBLE, not GONE, so it keeps its space and the icon does not
     * shift when the arrow toggles.
     */
    public void setArrowVisible(boolean visible) {
        if (visible) {
            this.arrow.setVisibility(VISIBLE);
        } else {
            this.arrow.setVisibility(INVISIBLE);
        }
    }

    public void setIconResource(int resId) {
        this.icon.setImageResource(resId);
    }

    public MediaArrowIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public MediaArrowIcon(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * Both constructors run this, so icon and arrow are bound before any setter can run; without
     * it setIconResource and setArrowVisible would hit null fields.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.mp_arrow_icon, this);
        this.icon = findViewById(R.id.icon);
        this.arrow = findViewById(R.id.arrow);
    }
}
