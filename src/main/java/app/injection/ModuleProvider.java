/*
 * Wraps one AppModule binding as a javax.inject Provider chosen by a fixed index, so one class
 * serves all ten bindings. get caches nothing and asks the module afresh on each use.
 */
package app.injection;

import android.app.Application;

import javax.inject.Provider;

/**
 * One binding of the module, picked by index: 0 application, 1 preferences file, 2 application
 * (for the preferences), 3 logger, 4 application (for the file store), 5 disk scheduler,
 * 6 application (for the download service), 7 io scheduler, 8 main scheduler, 9 network scheduler.
 */
@SuppressWarnings("rawtypes")
final class ModuleProvider implements Provider {
    private final AppModule module;
    private final int index;

    ModuleProvider(AppModule module, int index) {
        this.module = module;
        this.index = index;
    }

    /**
     * Reads the application straight from the module, with no provider instance needed.
     */
    static Application provide(AppModule module) {
        return module.provideApplication();
    }

    @Override
    public Object get() {
        // Indices 0, 2, 4 and 6 all give the same application; any index outside 0 to 9 throws an
        // AssertionError that carries the index.
        switch (index) {
            case 0:
            case 2:
            case 4:
            case 6:
                return module.provideApplication();
            case 1:
                return module.provideUserPreferences();
            case 3:
                return module.provideLogger();
            case 5:
                return module.provideDiskScheduler();
            case 7:
                return module.provideIoScheduler();
            case 8:
                return module.provideMainScheduler();
            case 9:
                return module.provideNetworkScheduler();
            default:
                throw new AssertionError(index);
        }
    }
}
