/*
 * Holds the application passed at construction for its whole life; the field is final and only the
 * constructor sets it.
 */
package database;

import android.app.Application;

/**
 * The downloads model handed to the page download listener and to the long-press dialog builder
 * (the injector's ConfigStore). It keeps the application it was made for.
 */
public class DownloadsModel {
    private final Application application;

    public DownloadsModel(Application application) {
        this.application = application;
    }
}
