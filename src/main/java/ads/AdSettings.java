/*
 * Holds ad network settings that cannot change after creation. The builder collects the app key,
 * the AdMob app id and the prefix, and passes them to the private constructor.
 */
package ads;

/**
 * The ad networks' app keys and the event prefix of the ad loader.
 */
public class AdSettings {
    public final String appKey;
    public final String admobAppId;
    public final String prefix;

    private AdSettings(String appKey, String admobAppId, String prefix) {
        this.appKey = appKey;
        this.admobAppId = admobAppId;
        this.prefix = prefix;
    }

    public static class AdSettingsBuilder {
        private String appKey;
        private String admobAppId;
        /**
         * The prefix defaults to an empty string, while appKey and admobAppId stay null unless
         * set.
         */
        private String prefix = "";

        public AdSettingsBuilder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public AdSettingsBuilder withAdmobAppId(String admobAppId) {
            this.admobAppId = admobAppId;
            return this;
        }

        public AdSettingsBuilder withPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        /**
         * Each call makes a new AdSettings from the builder's values at that moment.
         */
        public AdSettings build() {
            return new AdSettings(appKey, admobAppId, prefix);
        }
    }
}
