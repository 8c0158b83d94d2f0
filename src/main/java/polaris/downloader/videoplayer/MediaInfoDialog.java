/*
 * Overlay that shows a line of text with one icon; fast-forward and rewind appear through their
 * own fixed image views instead of the general icon view. Callers set the text and pick the icon
 * by drawable resource id, and initViews binds all four views right after inflation.
 */
package polaris.downloader.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaInfoDialog extends RelativeLayout {
    private ImageView fastForwardIcon;
    private ImageView fastReverseIcon;
    private TextView infoText;
    private ImageView typeIcon;

    /**
     * Replaces the text only, leaving the icon state from setIconResource as it was.
     */
    public void setText(String text) {
        this.infoText.setText(text);
    }

    /**
     * The fast-forward and rewind drawables are never set on typeIcon. They switch on dedicated
     * views, and typeIcon becomes GONE. Any other resource goes into typeIcon, and both
     * direction views turn INVISIBLE, which keeps their space.
     */
    public void setIconResource(int resId) {
        // Comparison is by resource id, so only these two exact drawables use the dedicated views.
        if (resId == R.drawable.ic_fast_forward_white_24dp) {
            this.typeIcon.setVisibility(GONE);
            this.fastForwardIcon.setVisibility(VISIBLE);
            this.fastReverseIcon.setVisibility(INVISIBLE);
        } else if (resId == R.drawable.ic_fast_rewind_white_24dp) {
            this.typeIcon.setVisibility(GONE);
            this.fastForwardIcon.setVisibility(INVISIBLE);
            this.fastReverseIcon.setVisibility(VISIBLE);
        } else {
            this.typeIcon.setImageResource(resId);
            this.typeIcon.setVisibility(VISIBLE);
            this.fastForwardIcon.setVisibility(INVISIBLE);
            this.fastReverseIcon.setVisibility(INVISIBLE);
        }
    }

    public MediaInfoDialog(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public MediaInfoDialog(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * Both constructors take an attribute set and call this, so the setters find bound views; an
     * id absent from the inflated layout leaves its field null.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.mp_info_dialog, this);
        this.typeIcon = findViewById(R.id.mp_info_type);
        this.infoText = findViewById(R.id.mp_info_text);
        this.fastForwardIcon = findViewById(R.id.mp_fast_forward);
        this.fastReverseIcon = findViewById(R.id.mp_fast_reverse);
    }
}
