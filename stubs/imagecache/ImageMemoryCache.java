// Stand-in for the ad library's image cache (the maker's ad library is not available): keeps a weight
// per shown image URL.
package imagecache;

import java.util.HashMap;
import java.util.Map;

public class ImageMemoryCache {
    private static final ImageMemoryCache INSTANCE = new ImageMemoryCache();
    private final Map<String, Float> weights = new HashMap<>();

    public static ImageMemoryCache getInstance() {
        return INSTANCE;
    }

    public synchronized void updateWeight(String url, float weight) {
        weights.put(url, weight);
    }
}
