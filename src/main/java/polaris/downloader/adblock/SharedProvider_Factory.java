package polaris.downloader.adblock;

/**
 * The factory the component asks for the no-op ad blocker.
 */
public final class SharedProvider_Factory {
    private SharedProvider_Factory() {
    }

    public static SharedProvider create() {
        return SharedProvider.getInstance();
    }
}
