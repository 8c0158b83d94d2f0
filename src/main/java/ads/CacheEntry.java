/*
 * Holds the four parts of one slot entry as final values that cannot change after construction.
 */
package ads;

/**
 * One remote ad entry of a slot, "type:placementKey[:cacheTime[:cacheSize]]": the adapter type, its
 * ad unit, how long (seconds) a loaded ad stays usable and how many to keep.
 */
public class CacheEntry {
    public final String adType;
    public final String placementKey;
    public final int cacheTime;
    public final int cacheSize;

    /**
     * Delegates with a cacheSize of 1, so an entry built without a size keeps one ad.
     */
    public CacheEntry(String adType, String placementKey, int cacheTime) {
        this(adType, placementKey, cacheTime, 1);
    }

    public CacheEntry(String adType, String placementKey, int cacheTime, int cacheSize) {
        this.adType = adType;
        this.placementKey = placementKey;
        this.cacheTime = cacheTime;
        this.cacheSize = cacheSize;
    }
}
