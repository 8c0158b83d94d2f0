/*
 * Wraps the BuildType chosen at start-up in an immutable holder that AppModule hands to the
 * component.
 */
package buildtype;

import polaris.downloader.device.BuildType;

/**
 * Holds the build flavour the app was started with.
 */
public final class BuildTypeProvider {
    private final BuildType buildType;

    public BuildTypeProvider(BuildType buildType) {
        this.buildType = buildType;
    }

    public BuildType getBuildType() {
        return buildType;
    }
}
