package polaris.downloader.adblock;

import dagger.internal.Factory;

/**
 * Singleton created on the first getInstance call, when the JVM initializes Holder.
 */
public final class SharedProvider implements Factory {
    private static final class Holder {
        private static final SharedProvider INSTANCE = new SharedProvider();
    }

    public static SharedProvider getInstance() {
        return SharedProvider.Holder.INSTANCE;
    }

    @Override
    public Object get() {
        // Returns a new NoOpAdBlocker on every call.
        return new NoOpAdBlocker();
    }
}
