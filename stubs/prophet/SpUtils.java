// Stand-in for the house-ad ("prophet") library's preference helper (the maker's ad library is not
// available): longs kept in the app's SharedPreferences file "prophet".
package prophet;

import android.content.Context;
import android.content.SharedPreferences;

import polaris.ad.adapters.AdLoader;

public class SpUtils {
    private static final SpUtils INSTANCE = new SpUtils();

    public static SpUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AdLoader.getContext().getSharedPreferences("prophet", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
