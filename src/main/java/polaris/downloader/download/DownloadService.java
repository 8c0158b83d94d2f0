/*
 * Holds what download work is built from: the downloads model, the application, three RxJava
 * Scheduler instances, and a logger. The three schedulers are kept apart as io, network and main.
 * All are final fields set once in the constructor.
 */
package polaris.downloader.download;

import android.app.Application;

import database.DownloadsModel;
import io.reactivex.Scheduler;
import logging.Logger;

/**
 * The downloads model with the schedulers and the logger download work runs on, as the component
 * builds it once per process.
 */
public final class DownloadService {
    private final DownloadsModel model;
    private final Application application;
    private final Scheduler ioScheduler;
    private final Scheduler networkScheduler;
    private final Scheduler mainScheduler;
    private final Logger logger;

    /**
     * No argument is checked, so a null coming from the factory's providers is stored as given.
     */
    public DownloadService(DownloadsModel model, Application application, Scheduler ioScheduler,
                           Scheduler networkScheduler, Scheduler mainScheduler, Logger logger) {
        this.model = model;
        this.application = application;
        this.ioScheduler = ioScheduler;
        this.networkScheduler = networkScheduler;
        this.mainScheduler = mainScheduler;
        this.logger = logger;
    }
}
