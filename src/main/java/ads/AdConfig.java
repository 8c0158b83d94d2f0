package ads;

/**
 * Layout and view ids of one native ad slot. The builder's method names are shifted against the
 * fields (withWidth fills height, the constructor fills width), as the adapters read them: width is
 * the layout, height the title, maxRetries the body, priority the icon, cacheSize the image,
 * timeoutMs the call-to-action text, refreshIntervalMs the call-to-action button, batchSize the
 * options view and bannerType the media group.
 */
public class AdConfig {
    public int width;
    public int height;
    public int maxRetries;
    public int priority;
    public int cacheSize;
    public int placement;
    public int timeoutMs;
    public int refreshIntervalMs;
    public int batchSize;
    public int loadLimit;
    public int flags;
    public int bannerType;

    public static class AdConfigBuilder {
        private final AdConfig config = new AdConfig();

        public AdConfigBuilder(int layout) {
            config.width = layout;
        }

        public AdConfigBuilder withWidth(int id) {
            config.height = id;
            return this;
        }

        public AdConfigBuilder withMaxRetries(int id) {
            config.maxRetries = id;
            return this;
        }

        public AdConfigBuilder withPriority(int id) {
            config.priority = id;
            return this;
        }

        public AdConfigBuilder withCacheSize(int id) {
            config.cacheSize = id;
            return this;
        }

        public AdConfigBuilder withPlacement(int id) {
            config.placement = id;
            return this;
        }

        public AdConfigBuilder withTimeout(int id) {
            config.timeoutMs = id;
            return this;
        }

        public AdConfigBuilder withRefreshInterval(int id) {
            config.refreshIntervalMs = id;
            return this;
        }

        public AdConfigBuilder withBatchSize(int id) {
            config.batchSize = id;
            return this;
        }

        public AdConfigBuilder withLoadLimit(int id) {
            config.loadLimit = id;
            return this;
        }

        public AdConfigBuilder withFlags(int id) {
            config.flags = id;
            return this;
        }

        public AdConfigBuilder withBannerType(int id) {
            config.bannerType = id;
            return this;
        }

        public AdConfig build() {
            return config;
        }
    }
}
