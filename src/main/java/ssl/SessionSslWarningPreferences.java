/*
 * Keeps choices in a plain HashMap keyed by the exact URL string. Nothing survives the process,
 * and two spellings of one address are stored as separate entries.
 */
package ssl;

import java.util.HashMap;
import java.util.Map;

import polaris.downloader.ssl.SslWarningPreferences;

/**
 * Remembers, for this process only, what the user chose on a page's certificate warning.
 */
public final class SessionSslWarningPreferences implements SslWarningPreferences {
    private final Map<String, Behavior> behaviors = new HashMap<>();

    @Override
    public Behavior getBehavior(String url) {
        // Null when no choice has been stored for this exact URL.
        return behaviors.get(url);
    }

    @Override
    public void setBehavior(String url, Behavior pref) {
        behaviors.put(url, pref);
    }
}
