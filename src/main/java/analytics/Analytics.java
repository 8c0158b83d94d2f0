/*
 * Sends named events to Firebase Analytics, with or without parameters, through one lazily created
 * instance. getInstance builds that instance with double-checked locking from the BrowserApp
 * instance, and every logEvent overload funnels into the Bundle form.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import polaris.downloader.BrowserApp;

/**
 * The app's event log over Firebase Analytics. One instance, made by init() or on first use.
 */
public class Analytics {
    /**
     * The field is volatile so that a thread seeing a non-null reference also sees a fully built
     * object. The second null check inside the lock stops two racing threads from each creating
     * one.
     */
    private static volatile Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics(FirebaseAnalytics.getInstance(BrowserApp.getInstance()));
                }
            }
        }
        return instance;
    }

    public void logEvent(String event, Bundle params) {
        // A null params becomes an empty Bundle before it reaches Firebase.
        firebaseAnalytics.logEvent(event, params == null ? new Bundle() : params);
    }

    public void logEvent(String event) {
        logEvent(event, null);
    }

    /** Logs the event with one string parameter, for example ("downloaded_action", "action", "play_open"). */
    public void logEvent(String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        logEvent(event, params);
    }
}
