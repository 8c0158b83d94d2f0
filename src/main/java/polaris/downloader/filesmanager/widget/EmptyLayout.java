/*
 * Switches one container between three displays: hidden, a loading spinner, or an icon with a
 * message. Every change sets state and then calls applyState, which sets the visibility of the
 * container and its children. The view starts in the loading state, so a freshly inflated view
 * shows the spinner until a caller calls hide or setState.
 */
package polaris.downloader.filesmanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class EmptyLayout extends LinearLayout {

    private int state = STATE_LOADING;
    private int messageRes = R.string.s_empty_content_text;
    private int iconRes = R.drawable.ic_empty_c;
    private ContentLoadingProgressBar loadingBar;
    private ImageView emptyIcon;
    private TextView  emptyDesc;
    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        inflate(context, R.layout.layout_empty_loading, this);

        loadingBar = findViewById(R.id.loading_bar);
        emptyIcon = findViewById(R.id.empty_icon);
        emptyDesc = findViewById(R.id.empty_desc);

        applyState();
    }

    /**
     * Maps state to visibility. A value other than the three constants matches no case and leaves
     * every view as it was. The empty case reapplies iconRes and messageRes each time, so a
     * message set earlier survives switching away and back.
     */
    private void applyState()
    {
        switch(state)
        {
            case STATE_GONE:
                // Only the container is hidden here; the loading and empty cases set each child's
                // visibility themselves when the view is shown again.
                setVisibility(View.GONE);
                break;
            case STATE_LOADING:
                setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.GONE);
                emptyDesc.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case STATE_EMPTY:
                setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                emptyIcon.setImageResource(iconRes);
                emptyDesc.setText(messageRes);
                emptyIcon.setVisibility(View.VISIBLE);
                emptyDesc.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void hide()
    {
        state = STATE_GONE;
        applyState();
    }

    /**
     * Stores the message for later empty states and also shows it now, even while the text view is
     * hidden.
     */
    public void setEmptyText(int resId)
    {
        this.messageRes = resId;
        emptyDesc.setText(resId);
    }

    public void setState(int state)
    {
        this.state = state;
        applyState();
    }

    private final static int STATE_GONE = 1001;
    private final static int STATE_LOADING = 1002;
    private final static int STATE_EMPTY = 1003;
}
