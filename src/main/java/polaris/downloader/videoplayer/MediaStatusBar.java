/*
 * Top bar with a back button, a title, time and battery views, and two arrow icons for open and
 * share. Both arrows start hidden. Tapping an icon or its container shows that icon's arrow and
 * hides the other, so at most one arrow is visible at a time. Any other clicked view, the back
 * button included, leaves the arrows as they are.
 */
package polaris.downloader.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaStatusBar extends LinearLayout implements View.OnClickListener {
    private ImageView backButton;
    private MediaArrowIcon openArrow;
    private View openContainer;
    private MediaArrowIcon shareArrow;
    private View shareContainer;

    public MediaStatusBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public MediaStatusBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.mp_status_bar, this);
        this.backButton = findViewById(R.id.mp_status_back);
        TextView titleText = findViewById(R.id.mp_status_title);
        this.openArrow = findViewById(R.id.mp_status_open);
        TextView timeText = findViewById(R.id.mp_status_time);
        ImageView imageView = findViewById(R.id.mp_status_battery);
        this.shareArrow = findViewById(R.id.mp_status_share);
        this.openContainer = findViewById(R.id.mp_status_open_container);
        this.shareContainer = findViewById(R.id.mp_status_share_container);
        // Icons are fixed here, and only arrow visibility changes afterwards.
        this.openArrow.setIconResource(R.drawable.ic_list_white_24dp);
        this.shareArrow.setIconResource(R.drawable.ic_share_white_24dp);
        this.backButton.setOnClickListener(this);
        // Both the icon and its surrounding container are registered, so a tap anywhere in either
        // region counts as choosing that action.
        this.openArrow.setOnClickListener(this);
        this.shareArrow.setOnClickListener(this);
        this.openContainer.setOnClickListener(this);
        this.shareContainer.setOnClickListener(this);
        this.openArrow.setArrowVisible(false);
        this.shareArrow.setArrowVisible(false);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Each case sets both arrows, so switching from share to open clears the share marker
            // in the same click.
            case R.id.mp_status_open:
            case R.id.mp_status_open_container:
                this.openArrow.setArrowVisible(true);
                this.shareArrow.setArrowVisible(false);
                return;
            case R.id.mp_status_share:
            case R.id.mp_status_share_container:
                this.shareArrow.setArrowVisible(true);
                this.openArrow.setArrowVisible(false);
                return;
            default:
                return;
        }
    }
}
