// Stand-in for the ad library's image loader (the maker's ad library is not available): loads a URL
// into a lazy image view through Glide.
package imagecache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashSet;
import java.util.Set;

import polaris.ad.imageloader.widget.BaseLazyLoadImageView;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final Set<String> pendingUrls = new HashSet<>();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public Set<String> getPendingUrls() {
        return pendingUrls;
    }

    public void load(final BaseLazyLoadImageView view, final String url) {
        pendingUrls.add(url);
        view.showPlaceholder();
        Glide.with(view).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                pendingUrls.remove(url);
                view.onBitmapReady(bitmap, url);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
