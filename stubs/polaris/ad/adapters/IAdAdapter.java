// Stand-in for the ad library's adapter interface (the maker's ad SDK is not available): one loaded ad
// of one network, as the app's callers and the app's own adapters use it.
package polaris.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ads.AdConfig;

public interface IAdAdapter {
    /** The ad network that served an ad. */
    enum AdSource { admob, lovin, prophet, other }

    String getSlotName();

    String getAdType();

    AdSource getAdSource();

    /** Shows a full-screen ad; a native ad shows through getAdView instead. */
    void show(Activity activity, String eventPrefix);

    View getAdView(Context context, AdConfig config);

    View createAdView(Activity activity, AdConfig config);
}
