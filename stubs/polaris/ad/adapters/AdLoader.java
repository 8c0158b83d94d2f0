// Stand-in for the ad library's loader (the maker's ad SDK is not available). One loader per slot:
// it reads the slot's remote entries from the AdConfigSource given to init, hands each entry's type to
// its adapter in order until one loads, and keeps loaded adapters for findAdapter. The ad networks
// behind the adapters are stand-ins too and answer "no ad", so in practice nothing is ever cached.
package polaris.ad.adapters;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ads.AdConfig;
import ads.CacheEntry;
import ads.AdSettings;
import app.ad.interstitial.AdAdapterListener;
import app.ad.interstitial.InterstitialAbAdapter;

public class AdLoader {
    /** Where the loader reads its per-slot configuration. */
    public interface AdConfigSource {
        boolean isPlacementDisabled(String placement);

        List<CacheEntry> getConfigs(String placement);
    }

    /** The listener the loader hands to an adapter. */
    public interface LoadListener extends AdAdapterListener {
    }

    public static final HashSet<String> knownAdTypes = new HashSet<>(Arrays.asList(
            "adm", "adm_h", "adm_m", "ab_interstitial", "ab_interstitial_h", "ab_interstitial_m",
            "lovin_media", "lovin_media_interstitial", "pp"));

    private static final Map<String, AdLoader> loaders = new HashMap<>();
    private static final Map<String, AdConfig> configs = new HashMap<>();
    private static AdConfigSource configSource;
    private static Context appContext;
    private static AdSettings settings;
    private static boolean statsEnabled;

    private final String slot;
    private final List<AdItem> cache = new ArrayList<>();
    private final Map<AdItem, Long> expiry = new HashMap<>();

    private AdLoader(String slot) {
        this.slot = slot;
    }

    public static void init(AdConfigSource source, Context context, AdSettings adSettings) {
        configSource = source;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        settings = adSettings;
    }

    public static Context getContext() {
        return appContext;
    }

    public static AdSettings getSettings() {
        return settings;
    }

    public static void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
    }

    public static boolean isStatsEnabled() {
        return statsEnabled;
    }

    public static boolean isAdmobType(String type) {
        return type != null && (type.startsWith("adm") || type.startsWith("ab_"));
    }

    /** Maps an ad network's name to its source. */
    public static IAdAdapter.AdSource getAdSource(String network) {
        String name = network == null ? "" : network.toLowerCase();
        if (name.contains("applovin")) return IAdAdapter.AdSource.lovin;
        if (name.contains("admob") || name.contains("google")) return IAdAdapter.AdSource.admob;
        return IAdAdapter.AdSource.other;
    }

    public static void registerConfig(String slot, AdConfig config) {
        configs.put(slot, config);
    }

    public static AdConfig getConfig(String slot) {
        return configs.get(slot);
    }

    /** Clicks are reported by the ad networks, which are absent here: nothing is recorded. */
    public static void registerClickEvent(IAdAdapter adapter, String clickEvent) {
    }

    public static synchronized AdLoader getInstance(String slot, Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        AdLoader loader = loaders.get(slot);
        if (loader == null) {
            loader = new AdLoader(slot);
            loaders.put(slot, loader);
        }
        return loader;
    }

    /**
     * Takes the first loaded, unexpired adapter of one of the given types from the given slots, in
     * slot order; null when none is at hand.
     */
    public static synchronized IAdAdapter findAdapter(Context context, List<String> types, boolean cacheFirst, String... slots) {
        for (String slot : slots) {
            AdLoader loader = loaders.get(slot);
            if (loader == null) continue;
            IAdAdapter adapter = loader.take(types);
            if (adapter != null) return adapter;
        }
        return null;
    }

    public IAdAdapter takeCachedAdapter(String type, boolean anyType) {
        synchronized (AdLoader.class) {
            return take(anyType ? null : Arrays.asList(type));
        }
    }

    private IAdAdapter take(List<String> types) {
        long now = System.currentTimeMillis();
        for (Iterator<AdItem> it = cache.iterator(); it.hasNext(); ) {
            AdItem item = it.next();
            Long until = expiry.get(item);
            if (until != null && until < now) {
                it.remove();
                expiry.remove(item);
                continue;
            }
            if (types == null || types.contains(item.getAdType())) {
                it.remove();
                expiry.remove(item);
                return item;
            }
        }
        return null;
    }

    public void preloadAds(Context context) {
        loadAds(context, 1, 0L, true, null);
    }

    /**
     * Loads one ad for this slot. With cacheFirst an already loaded ad is reported at once. Otherwise
     * the slot's entries are tried in order; the first load reports onAdLoaded, and when every entry
     * failed the last error is reported.
     */
    public void loadAds(Context context, int count, long waitMs, boolean cacheFirst, AdAdapterListener listener) {
        if (configSource == null || configSource.isPlacementDisabled(slot)) {
            if (listener != null) listener.onAdError("disabled");
            return;
        }
        if (cacheFirst) {
            synchronized (AdLoader.class) {
                if (!cache.isEmpty()) {
                    if (listener != null) listener.onAdLoaded(cache.get(0));
                    return;
                }
            }
        }
        List<CacheEntry> entries = configSource.getConfigs(slot);
        loadEntry(context, count, entries == null ? new ArrayList<>() : entries, 0, listener, "no config");
    }

    private void loadEntry(Context context, int count, List<CacheEntry> entries, int index,
                           AdAdapterListener listener, String lastError) {
        AdItem item = null;
        while (item == null && index < entries.size()) {
            item = createAdapter(context, entries.get(index));
            if (item == null) index++;
        }
        if (item == null) {
            if (listener != null) listener.onAdError(lastError);
            return;
        }
        final int next = index + 1;
        final CacheEntry entry = entries.get(index);
        item.loadAd(context, count, new LoadListener() {
            @Override
            public void onAdLoaded(IAdAdapter adAdapter) {
                synchronized (AdLoader.class) {
                    if (adAdapter instanceof AdItem && !cache.contains(adAdapter)) {
                        cache.add((AdItem) adAdapter);
                        expiry.put((AdItem) adAdapter, System.currentTimeMillis() + entry.cacheTime * 1000L);
                    }
                }
                if (listener != null) listener.onAdLoaded(adAdapter);
            }

            @Override
            public void onAdClosed(IAdAdapter adAdapter) {
                if (listener != null) listener.onAdClosed(adAdapter);
            }

            @Override
            public void onAdError(String source) {
                loadEntry(context, count, entries, next, listener, source);
            }
        });
    }

    /** The adapter for an entry's type; null for a type whose network this build lacks. */
    private AdItem createAdapter(Context context, CacheEntry entry) {
        switch (entry.adType) {
            case "lovin_media":
                return new LovinNativeAdapter(context, slot, entry.placementKey);
            case "pp":
                return new ProphetAdAdapter(context, slot, entry.placementKey);
            case "ab_interstitial_h":
                return new InterstitialAbAdapter(context, slot, entry.placementKey, 0);
            case "ab_interstitial_m":
                return new InterstitialAbAdapter(context, slot, entry.placementKey, 1);
            case "ab_interstitial":
                return new AbInterstitialAdapter(context, slot, entry.placementKey);
            default:
                return null;
        }
    }
}
