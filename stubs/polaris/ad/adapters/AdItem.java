// Stand-in for the ad library's adapter base class (the maker's ad SDK is not available). It keeps the
// load state and the load timer that the app's own adapters (LovinNativeAdapter, ProphetAdAdapter) use.
package polaris.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.AdConfig;
import app.ad.interstitial.AdAdapterListener;

public abstract class AdItem implements IAdAdapter {
    protected final String slot;
    protected final String placement;
    protected AdAdapterListener listener;
    protected long startTime;
    protected long loadedTime;
    /** Load timeout in ms; a subclass may set its own. */
    protected long timeout = 20_000L;
    private boolean loading;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = () -> {
        if (loading) {
            loading = false;
            onTimeout();
        }
    };

    public AdItem(String slot, String placement) {
        this.slot = slot;
        this.placement = placement;
    }

    /** Starts a load of up to batchSize ads, reporting to listener. */
    public abstract void loadAd(Context context, int batchSize, AdAdapterListener listener);

    public abstract View inflateView(Context context, AdConfig config);

    /** The adapter's type key, as the remote placement config names it. */
    public abstract String getTag();

    @Override
    public abstract AdSource getAdSource();

    /** Marks a load as started and arms the timeout. */
    protected void beginLoad() {
        loading = true;
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
    }

    /** Marks the load as ended (loaded or failed) and disarms the timeout. */
    protected void finishLoad() {
        loading = false;
        handler.removeCallbacks(timeoutTask);
    }

    protected void onTimeout() {
        if (listener != null) {
            listener.onAdError("TIME_OUT");
        }
    }

    public boolean isLoaded() {
        return loadedTime > 0;
    }

    @Override
    public String getSlotName() {
        return slot;
    }

    @Override
    public String getAdType() {
        return getTag();
    }

    @Override
    public void show(Activity activity, String eventPrefix) {
    }

    @Override
    public View getAdView(Context context, AdConfig config) {
        return inflateView(context, config);
    }

    @Override
    public View createAdView(Activity activity, AdConfig config) {
        return inflateView(activity, config);
    }
}
