package ads;

/**
 * The ad networks' app keys and the event prefix of the ad loader.
 */
public class NetworkFilter {
    public final String appKey;
    public final String admobAppId;
    public final String prefix;

    private NetworkFilter(String appKey, String admobAppId, String prefix) {
        this.appKey = appKey;
        this.admobAppId = admobAppId;
        this.prefix = prefix;
    }

    public static class NetworkFilterBuilder {
        private String appKey;
        private String admobAppId;
        private String prefix = "";

        public NetworkFilterBuilder requireConfigured(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public NetworkFilterBuilder withKey(String admobAppId) {
            this.admobAppId = admobAppId;
            return this;
        }

        public NetworkFilterBuilder withTitle(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public NetworkFilter build() {
            return new NetworkFilter(appKey, admobAppId, prefix);
        }
    }
}
