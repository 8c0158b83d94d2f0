/*
 * Base ImageView that fetches its bitmap by URL through the shared ImageLoader and reloads it when
 * the drawn bitmap is gone. loadImage records the request in pendingUrl and hands the view to
 * ImageLoader. Subclasses decide in onBitmapReady whether a delivered bitmap still matches the
 * request. applyBitmap shows the bitmap, sets loadedUrl and updates the url's memory-cache weight.
 * applyDrawable shows a drawable with no URL and clears loadedUrl. onDraw inspects the current
 * BitmapDrawable and requests pendingUrl again when its bitmap is null or recycled.
 */
package polaris.ad.imageloader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import imagecache.ImageMemoryCache;
import imagecache.ImageLoader;

/**
 * ImageView loaded by URL through ImageLoader; pendingUrl is the latest request and
 * loadedUrl the bitmap actually shown.
 */
public abstract class BaseLazyLoadImageView extends ImageView {
    protected String loadedUrl;
    protected String pendingUrl;

    public BaseLazyLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void loadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("the url can not be NULL");
        }

        // A request for the url already shown is skipped and leaves pendingUrl unchanged.
        if (url.equals(loadedUrl)) {
            return;
        }

        pendingUrl = url;

        ImageLoader.getInstance().load(this, url);
    }

    abstract public void showPlaceholder();

    abstract public boolean onBitmapReady(Bitmap bmp, String url);

    public void applyBitmap(Bitmap bmp, String url) {
        super.setImageBitmap(bmp);

        loadedUrl = url;
        // Sets the url's weight in the memory cache to 1.0 each time that url is shown.
        ImageMemoryCache.getInstance().updateWeight(url, 1.0F);
    }

    public void applyDrawable(Drawable drawable, String url) {
        super.setImageDrawable(drawable);
        // Clearing loadedUrl lets a later loadImage for any url go ahead.
        loadedUrl = null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // reload when the bitmap is missing or recycled
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap backingBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (backingBitmap == null) {
                // Skips drawing this frame and requests pendingUrl again.
                loadImage(pendingUrl);
                return;
            }
            if (backingBitmap.isRecycled()) {
                // The recycled bitmap no longer counts as shown, so its url loads again.
                loadedUrl = null;
                loadImage(pendingUrl);
                return;
            }
        }
        super.onDraw(canvas);
    }
}
