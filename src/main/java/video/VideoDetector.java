/*
 * Both fields are final and set only in the constructor, so a detector keeps the same application
 * and logger for its whole lifetime.
 */
package video;

import android.app.Application;

import logging.Logger;

/**
 * Handed to each tab's chrome client; holds the application and the logger it reports through.
 */
public final class VideoDetector {
    private final Application application;
    private final Logger logger;

    public VideoDetector(Application application, Logger logger) {
        this.application = application;
        this.logger = logger;
    }
}
