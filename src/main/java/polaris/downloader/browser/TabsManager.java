/*
 * Keeps the ordered list of BrowserTab objects and a pointer to the current one, with the
 * index-based operations that BrowserPresenter drives. Only the current tab is in the foreground,
 * and switching backgrounds the old tab first. Deleting a tab or shutting down destroys tabs, and
 * currentTab can be null until the next switch. The list is a plain ArrayList with no locking.
 */
package polaris.downloader.browser;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Scheduler;
import logging.Logger;
import polaris.downloader.view.BrowserTab;
import polaris.downloader.view.NewTabRequest;
import polaris.downloader.view.TabInitializer;

/**
 * Holds the open tabs and which one is current.
 */
public class TabsManager {

    private static final String TAG = "TabsManager";

    /**
     * Only handed out by getDefaultRequest; the manager never uses it itself.
     */
    private final NewTabRequest homeInitializer;
    private final Logger logger;

    /**
     * List order is display order. Removing a tab shifts every later index down by one.
     */
    private final List<BrowserTab> tabs = new ArrayList<>();
    /**
     * Null before the first switch, after the current tab is deleted, and after shutdown.
     */
    private BrowserTab currentTab;

    /** The application and the schedulers are what the injector hands in; the tabs need none of them. */
    public TabsManager(Application application, Scheduler ioScheduler, Scheduler diskScheduler,
                      Scheduler mainScheduler, NewTabRequest homeInitializer, Logger logger) {
        this.homeInitializer = homeInitializer;
        this.logger = logger;
    }

    /** The request that opens the home page, for a tab started without a url. */
    public static NewTabRequest getDefaultRequest(TabsManager tabsManager) {
        return tabsManager.homeInitializer;
    }

    public BrowserTab newTab(Activity activity, TabInitializer initializer, boolean incognito) {
        logger.log(TAG, "New tab");
        // Appended at the end and not made current; callers switch to it themselves.
        BrowserTab tab = new BrowserTab(activity, initializer, incognito);
        tabs.add(tab);
        return tab;
    }

    /** Makes the tab at position current; returns it, or null for a position out of range. */
    public BrowserTab switchToTab(int position) {
        BrowserTab tab = getTabAtPosition(position);
        if (tab == null) {
            return null;
        }
        // Only a different tab is backgrounded, so switching to the tab that is already current
        // keeps it in the foreground without a false-then-true flip.
        if (currentTab != null && currentTab != tab) {
            currentTab.setForeground(false);
        }
        currentTab = tab;
        tab.setForeground(true);
        return tab;
    }

    /** Destroys the tab at position; the current tab is then none until the next switch. */
    public void deleteTab(int position) {
        BrowserTab tab = getTabAtPosition(position);
        if (tab == null) {
            return;
        }
        // Removed by index, so the tabs after it move down one place.
        tabs.remove(position);
        if (tab == currentTab) {
            currentTab = null;
        }
        // Destroyed after removal, so the tab can't be found by position while it is torn down.
        tab.destroy();
    }

    public BrowserTab getTabAtPosition(int position) {
        // Gives null instead of ArrayList's IndexOutOfBoundsException, for example for -1 from
        // indexOfTab.
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    public BrowserTab currentTab() {
        return currentTab;
    }

    public int indexOfTab(BrowserTab tab) {
        // -1 when the tab is not in the list.
        return tabs.indexOf(tab);
    }

    public int tabCount() {
        return tabs.size();
    }

    public void resumeAll() {
        for (BrowserTab tab : tabs) {
            tab.onResume();
        }
    }

    public void pauseAll() {
        for (BrowserTab tab : tabs) {
            tab.onPause();
        }
    }

    public void reloadCurrentTab() {
        if (currentTab != null) {
            currentTab.reload();
        }
    }

    /** Applies changed preferences to every tab. */
    public void update() {
        for (BrowserTab tab : tabs) {
            tab.updatePreferences();
        }
    }

    /** Tabs are not saved between launches, so there is no saved state left to forget. */
    public void clearSavedState() {
        logger.log(TAG, "Saved tab state cleared");
    }

    public void shutdown() {
        // Each tab is destroyed before the list is emptied, and currentTab is reset so no
        // destroyed tab stays reachable.
        for (BrowserTab tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        currentTab = null;
    }
}
