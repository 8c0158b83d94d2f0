/*
 * Supplies NoOpAdBlocker objects through the untyped Factory interface. It needs no providers, so
 * a single factory object serves every caller.
 */
package polaris.downloader.adblock;

import dagger.internal.Factory;

/**
 * Singleton created on the first getInstance call, when the JVM initializes Holder.
 */
public final class NoOpAdBlockerFactory implements Factory {
    private static final class Holder {
        /**
         * The JVM initializes a class thread-safely, so concurrent first calls still see one
         * instance without locking.
         */
        private static final NoOpAdBlockerFactory INSTANCE = new NoOpAdBlockerFactory();
    }

    public static NoOpAdBlockerFactory getInstance() {
        return NoOpAdBlockerFactory.Holder.INSTANCE;
    }

    @Override
    public Object get() {
        // Returns a new NoOpAdBlocker on every call.
        return new NoOpAdBlocker();
    }
}
