/*
 * Provider that builds a new FileStore on every get(), taking the Application from its own
 * provider at call time rather than when the factory is made.
 */
package preferences;

import android.app.Application;

import javax.inject.Provider;

public final class FileStoreFactory implements Provider<FileStore> {
    private final Provider<Application> applicationProvider;

    public FileStoreFactory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public FileStore get() {
        return new FileStore(applicationProvider.get());
    }
}
