/*
 * Hands out the app-wide objects the component is built from: the application and build flavour
 * given to the constructor, the private preferences file, a logger, the RxJava schedulers for
 * disk, io, main-thread and network work, and two system services. ModuleProvider reaches these
 * bindings by index and calls the matching method on every get, so each call here runs again
 * rather than returning a kept value.
 */
package app.injection;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import buildtype.BuildTypeProvider;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import logging.Logger;
import logging.NoOpLogger;
import polaris.downloader.BrowserApp;
import preferences.AppPreferences;

/**
 * The app-wide objects the component is built from.
 */
public final class AppModule {
    private final BrowserApp app;
    private final BuildTypeProvider buildTypeProvider;

    public AppModule(BrowserApp app, BuildTypeProvider buildTypeProvider) {
        this.app = app;
        this.buildTypeProvider = buildTypeProvider;
    }

    public Application provideApplication() {
        return app;
    }

    public BuildTypeProvider provideBuildType() {
        return buildTypeProvider;
    }

    /** The file that AppPreferences keeps its values in. */
    public SharedPreferences provideUserPreferences() {
        // MODE_PRIVATE keeps the file readable by this app alone; every caller that names the same
        // file shares its values.
        return app.getSharedPreferences(AppPreferences.FILE_NAME, Context.MODE_PRIVATE);
    }

    public Logger provideLogger() {
        // A new logger object is made on every call.
        return new NoOpLogger();
    }

    /** Disk work: one thread, so reads and writes keep their order. */
    public Scheduler provideDiskScheduler() {
        return Schedulers.single();
    }

    public Scheduler provideIoScheduler() {
        return Schedulers.io();
    }

    public Scheduler provideMainScheduler() {
        return AndroidSchedulers.mainThread();
    }

    public Scheduler provideNetworkScheduler() {
        // Network work shares the io pool with provideIoScheduler, since Schedulers.io() is one
        // shared scheduler.
        return Schedulers.io();
    }

    public ClipboardManager getClipboardManager() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
