// Stand-in name of the ad library's loader (the maker's ad SDK is not available): the same loader as
// AdLoader, under the name the analytics logger uses.
package polaris.ad.adapters;

import android.content.Context;

import java.util.HashSet;

public final class FuseAdLoader {
    public static final HashSet<String> knownAdTypes = AdLoader.knownAdTypes;

    private FuseAdLoader() {
    }

    public static boolean isAdmobType(String type) {
        return AdLoader.isAdmobType(type);
    }

    public static Context getContext() {
        return AdLoader.getContext();
    }
}
