/*
 * Wraps the Application and asks it for its private files directory on each getDirectory call, so
 * nothing is cached here.
 */
package preferences;

import android.app.Application;

import java.io.File;

/**
 * The app's private files folder.
 */
public final class FileStore {
    private final Application application;

    public FileStore(Application application) {
        this.application = application;
    }

    public File getDirectory() {
        return application.getFilesDir();
    }
}
