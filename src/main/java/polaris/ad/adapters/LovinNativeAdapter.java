/*
 * Loads one AppLovin MAX native ad and renders it into a layout described by an AdConfig. loadAd
 * needs an Activity context: it creates the MaxNativeAdLoader once, installs a listener, starts
 * the load and calls beginLoad. On success handleAdLoaded stores the ad and its view, records
 * loadedTime, notifies the listener and calls finishLoad. On failure handleAdLoadFailed reports a
 * message and calls finishLoad. inflateView relies on a completed load, because it has the loader
 * render the stored ad into a newly built view.
 */
package polaris.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import app.ad.interstitial.AdAdapterListener;
import ads.AdConfig;

public class LovinNativeAdapter extends AdItem implements MaxAdRevenueListener {
    private MaxNativeAdLoader adLoader;
    /**
     * The last loaded ad, null until the first success; while it is null, getAdSource reports the
     * lovin source instead of mapping a network name.
     */
    private MaxAd ad;
    /**
     * Assigned both by handleAdLoaded and by buildAdView, so after inflateView it holds the view
     * that was built for rendering.
     */
    MaxNativeAdView adView;

    public LovinNativeAdapter(Context applicationContext, String slot, String placementKey) {
        super(slot, placementKey);
    }

    @Override
    public String getTag() {
        return "lovin_media";
    }

    @Override
    public IAdAdapter.AdSource getAdSource() {
        return ad != null ? AdLoader.getAdSource(ad.getNetworkName()) : IAdAdapter.AdSource.lovin;
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

    }

    @Override
    public View inflateView(Context context, AdConfig adConfig) {
        if (context instanceof Activity) {
            // buildAdView assigns adView before render fills it, so the lookups below act on the
            // newly rendered view.
            adLoader.render(buildAdView((Activity) context, adConfig), ad);
            try {
                // Shows the call-to-action button and hides the call-to-action text view; an id
                // absent from the layout makes findViewById return null, and the resulting
                // exception is swallowed.
                adView.findViewById(adConfig.callToActionButtonId).setVisibility(View.VISIBLE);
                adView.findViewById(adConfig.callToActionTextId).setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                // ignore views missing from the layout
            }
        }
        return adView;
    }

    @Override
    public void loadAd(Context context, int batchSize, AdAdapterListener listener) {
        this.listener = listener;
        if (!(context instanceof Activity)) {
            ((AdLoader.LoadListener) listener).onAdError("No activity context found!");
            // A non-Activity context fails at once, before beginLoad, so neither beginLoad nor
            // finishLoad runs for this call.
            return;
        }
        // The loader is created on the first load only, bound to that call's Activity and
        // placement, and reused afterwards.
        if (adLoader == null) {
            adLoader = new MaxNativeAdLoader(placement, (Activity) context);
        }
        // The listener is set again on every load, so callbacks from the reused loader always
        // reach this adapter's handlers.
        adLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                handleAdLoaded(LovinNativeAdapter.this, nativeAdView, ad);
            }

            @Override
            public void onNativeAdLoadFailed(String adUnit, MaxError error) {
                handleAdLoadFailed(adUnit, error);
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {

            }
        });
        adLoader.loadAd();
        // beginLoad runs after the load has started, and each outcome path ends with finishLoad.
        beginLoad();
    }

    static void handleAdLoaded(LovinNativeAdapter adapter, MaxNativeAdView maxNativeAdView, MaxAd ad) {
        // The ad, view and load time are stored before the listener is notified, so the listener
        // already sees the loaded state.
        adapter.ad = ad;
        adapter.adView = maxNativeAdView;
        adapter.loadedTime = System.currentTimeMillis();
        if (adapter.listener != null)
            adapter.listener.onAdLoaded(adapter);
        adapter.finishLoad();
    }

    private void handleAdLoadFailed(String adUnitId, MaxError error) {
        String errorStr = null;
        Integer errorCode = null;
        if (error != null) {
            errorStr = error.getMessage();
            errorCode = error.getCode();
        }
        // With a null error this gives "null null"; a message "timeout" with code 5 gives "timeout
        // 5", reported as "ErrorCode: timeout 5".
        String errorMsg = String.valueOf(errorStr) + " " + errorCode;
        if (listener != null)
            listener.onAdError("ErrorCode: " + errorMsg);
        finishLoad();
    }

    private MaxNativeAdView buildAdView(Activity activity, AdConfig adConfig) {
        // The default is looked up by slot on every call but used only when adConfig is null.
        AdConfig defaultConfig = AdLoader.getConfig(slot);
        if (adConfig == null) {
            adConfig = defaultConfig;
        }
        // Each id from the config binds one view of the layout named by layoutId.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(adConfig.layoutId)
                .setTitleTextViewId(adConfig.titleId)
                .setBodyTextViewId(adConfig.bodyId)
                .setIconImageViewId(adConfig.iconId)
                .setMediaContentViewGroupId(adConfig.mediaGroupId)
                .setOptionsContentViewGroupId(adConfig.optionsViewId)
                .setCallToActionButtonId(adConfig.callToActionButtonId)
                .build();
        // A new view is built on every call and replaces adView.
        adView = new MaxNativeAdView(null, binder, activity);
        return adView;
    }
}
