// Stand-in for the ad library's native-ad binder (the maker's ad SDK is not available): makes the
// ad view that an adapter built show in its container; no ad network is reached.
package app.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import polaris.ad.adapters.IAdAdapter;

public final class AdViewBinder {

    private AdViewBinder() {
    }

    public static void bind(Activity activity, IAdAdapter adapter, ViewGroup container, View adView) {
        if (container != null && adView != null && adView.getParent() == container) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
