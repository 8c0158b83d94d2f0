/*
 * Concrete lazy image view that shows transparency for empty urls and accepts only the bitmap for
 * its latest request. It clips its drawing to a rectangle whose corners round over 12 pixels.
 * onLayout caches the view size that onDraw uses to build the clip path.
 */
package polaris.ad.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import imagecache.ImageLoader;

public class BasicLazyLoadImageView extends BaseLazyLoadImageView {
    public BasicLazyLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showPlaceholder() {
        applyDrawable(new ColorDrawable(Color.TRANSPARENT), null);
    }

    @Override
    public final void loadImage(String url) {
        // The url is removed from ImageLoader's pending urls before any other check, even when it
        // is empty.
        ImageLoader.getInstance().getPendingUrls().remove(url);

        if (TextUtils.isEmpty(url)) {
            // An empty or null url shows transparency instead of throwing as the base method does,
            // and loadedUrl becomes null.
            applyDrawable(new ColorDrawable(Color.TRANSPARENT), null);
        } else {
            super.loadImage(url);
        }
    }

    @Override
    public final boolean onBitmapReady(Bitmap bmp, String url) {
        // A bitmap for an older request returns false and is not shown. For example, after loading
        // a and then b, a late bitmap for a is rejected.
        if (url.equals(pendingUrl)) {
            applyBitmap(bmp, url);
            return true;
        }
        return false;
    }

    /**
     * Size in pixels from the last layout; it is zero until the first onLayout, so nothing is
     * clipped before then.
     */
    float width;
    float height;

    // clip the image to a rectangle with rounded corners
    @Override protected void onDraw(Canvas canvas) {
        // Each corner is a quadratic curve from 12 pixels along one edge, through the corner, to
        // 12 pixels along the other. For a 100 by 50 view, the top edge runs straight from x 12 to
        // x 88.
        if (width >= 12 && height > 12) {
            Path path = new Path();
            path.moveTo(12, 0);
            path.lineTo(width - 12, 0);
            path.quadTo(width, 0, width, 12);
            path.lineTo(width, height - 12);
            path.quadTo(width, height, width - 12, height);
            path.lineTo(12, height);
            path.quadTo(0, height, 0, height - 12);
            path.lineTo(0, 12);
            path.quadTo(0, 0, 12, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }
}
