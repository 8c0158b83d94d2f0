/*
 * Provider wrapper that forwards each get() unchanged, so whether the result is shared or fresh
 * depends entirely on the delegate.
 */
package providers;

import javax.inject.Provider;

/**
 * Hands each get() on to the provider it wraps.
 */
public final class DelegatingProvider<T> implements Provider<T> {
    private final Provider<T> delegate;

    public DelegatingProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        return delegate.get();
    }
}
