/*
 * Keeps a process-wide set of URLs in one eagerly made instance; the set only grows. block adds to
 * it, isBlocked asks it, and both lock the instance so any thread may call them. Null is never
 * stored and never reported as blocked.
 */
package blocker;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the URLs of downloads that were already retried while offline, so a second offline
 * retry of the same URL restarts it directly.
 */
public class UrlBlocker {

    private static final UrlBlocker instance = new UrlBlocker();

    private final Set<String> blocked = new HashSet<>();

    public static UrlBlocker getInstance() {
        return instance;
    }

    public synchronized boolean isBlocked(String url) {
        return url != null && blocked.contains(url);
    }

    public synchronized void block(String url) {
        if (url != null) {
            blocked.add(url);
        }
    }
}
