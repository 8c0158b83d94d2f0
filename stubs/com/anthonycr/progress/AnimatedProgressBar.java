// Stand-in for com.anthonycr.progress:animated-progress (not served by the registry): a thin
// horizontal bar for page-load progress, hidden once the load is complete.
package com.anthonycr.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class AnimatedProgressBar extends ProgressBar {

    public AnimatedProgressBar(Context context) {
        this(context, null);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // Progress is set at once, with no animation, unlike the library's bar, which animates
        // each change.
        setMax(100);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }
}
