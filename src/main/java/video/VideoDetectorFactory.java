/*
 * Provider that builds a new VideoDetector on every get(), reading the Application and Logger from
 * their providers at that moment. The detector keeps whatever those providers returned when it was
 * made.
 */
package video;

import android.app.Application;

import javax.inject.Provider;

import logging.Logger;

public final class VideoDetectorFactory implements Provider<VideoDetector> {
    private final Provider<Application> applicationProvider;
    private final Provider<Logger> loggerProvider;

    public VideoDetectorFactory(Provider<Application> applicationProvider, Provider<Logger> loggerProvider) {
        this.applicationProvider = applicationProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public VideoDetector get() {
        return new VideoDetector(applicationProvider.get(), loggerProvider.get());
    }
}
