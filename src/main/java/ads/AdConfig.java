/*
 * Holds the resource ids that a native ad view is assembled from, and fills them through a fluent
 * builder. The builder starts from the layout id. Each with* call writes one id into a single
 * shared config and returns the builder for chaining, and build() hands that config back.
 */
package ads;

/**
 * Layout and view ids of one native ad slot: the layout, its title, body, icon, image, media view,
 * call-to-action text and button, ad options view and icon, ad flag and media group.
 */
public class AdConfig {
    /**
     * Any id not set through the builder stays 0, the Java default for int, so a reader cannot
     * tell an unset id from one set to 0.
     */
    public int layoutId;
    public int titleId;
    public int bodyId;
    public int iconId;
    public int imageId;
    public int mediaViewId;
    public int callToActionTextId;
    public int callToActionButtonId;
    public int optionsViewId;
    public int optionsIconId;
    public int adFlagId;
    public int mediaGroupId;

    public static class AdConfigBuilder {
        /**
         * This is the only instance that all with* calls write into. build() returns it without
         * copying, so a with* call made after build() still changes the config already returned,
         * and two build() calls give back the same object.
         */
        private final AdConfig config = new AdConfig();

        /**
         * The layout id is the one value the builder always receives, since it is the
         * constructor's only argument.
         */
        public AdConfigBuilder(int layout) {
            config.layoutId = layout;
        }

        public AdConfigBuilder withTitleId(int id) {
            config.titleId = id;
            return this;
        }

        public AdConfigBuilder withBodyId(int id) {
            config.bodyId = id;
            return this;
        }

        public AdConfigBuilder withIconId(int id) {
            config.iconId = id;
            return this;
        }

        public AdConfigBuilder withImageId(int id) {
            config.imageId = id;
            return this;
        }

        public AdConfigBuilder withMediaViewId(int id) {
            config.mediaViewId = id;
            return this;
        }

        public AdConfigBuilder withCallToActionTextId(int id) {
            config.callToActionTextId = id;
            return this;
        }

        public AdConfigBuilder withCallToActionButtonId(int id) {
            config.callToActionButtonId = id;
            return this;
        }

        public AdConfigBuilder withOptionsViewId(int id) {
            config.optionsViewId = id;
            return this;
        }

        public AdConfigBuilder withOptionsIconId(int id) {
            config.optionsIconId = id;
            return this;
        }

        public AdConfigBuilder withAdFlagId(int id) {
            config.adFlagId = id;
            return this;
        }

        public AdConfigBuilder withMediaGroupId(int id) {
            config.mediaGroupId = id;
            return this;
        }

        public AdConfig build() {
            return config;
        }
    }
}
