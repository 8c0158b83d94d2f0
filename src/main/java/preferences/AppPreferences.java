/*
 * Keeps the app's user settings, launch bookkeeping, ad and purchase state, and one-time prompt
 * flags in a single SharedPreferences store, with a typed getter and setter per key. Getters read
 * the store afresh through bool or prefs.getX, with a default for keys never written. Setters go
 * through the put overloads, which apply each value on its own. A few getters derive their answer
 * instead of reading a single value: the download folder falls back when unset, hasSpace probes
 * the filesystem, and several flags are negations. Nothing is cached here, so calls may come in
 * any order.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The app's settings and bookkeeping, kept in one SharedPreferences file.
 */
public class AppPreferences {

    /**
     * Name of the file the Context constructor opens; values stored under an old name stay in that
     * file, so after a change every getter returns its default.
     */
    public static final String FILE_NAME = "settings";

    /**
     * These key strings are what gets written to disk. Renaming one strands the value saved under
     * the old string, and its getter falls back to the default. This first group holds user-facing
     * settings.
     */
    private static final String LANGUAGE = "language";
    private static final String DOWNLOAD_DIRECTORY = "download_directory";
    private static final String CACHE_PATH = "cache_path";
    private static final String QUICK_DOWNLOAD = "quick_download";
    private static final String COMPLETE_NOTIFICATION = "download_complete_notification";
    private static final String DOWNLOAD_PROMPT = "download_prompt";
    private static final String BOOST = "boost";
    private static final String AUTO_DOWNLOAD = "auto_download";
    private static final String COOKIES = "cookies";
    private static final String AD_BLOCK = "ad_block";
    private static final String AUTO_SCALE = "auto_scale";
    private static final String THEME = "theme";
    private static final String RESTART = "restart";
    private static final String BLACK_STATUS_BAR = "black_status_bar";
    private static final String SCROLL_TOOLBAR = "scroll_toolbar";
    private static final String FULL_SCREEN = "full_screen";
    private static final String RELOAD_ON_RETURN = "reload_on_return";
    private static final String CLEAR_CACHE_EXIT = "clear_cache_exit";
    private static final String CLEAR_COOKIES_EXIT = "clear_cookies_exit";
    private static final String CLEAR_WEB_STORAGE_EXIT = "clear_web_storage_exit";
    private static final String BROWSER_ACTIVE = "browser_active";

    /**
     * Launch bookkeeping; the time keys read 0 until first written, so 0 means never recorded.
     */
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_OPEN_TIME = "first_open_time";
    private static final String INSTALL_TIME = "install_time";
    private static final String LAST_LAUNCH_TIME = "last_launch_time";
    private static final String FIRST_RUN_DONE = "first_run_done";
    private static final String TIMESTAMP = "timestamp";
    private static final String DAILY_PROMPT = "daily_prompt";

    /**
     * Ad and purchase state, mostly one-way flags that read false until set.
     */
    private static final String AD_FREE = "ad_free";
    private static final String AD_FREE_PRICE = "ad_free_price";
    private static final String EXIT_AD = "exit_ad";
    private static final String LAST_INTERSTITIAL_TIME = "last_interstitial_time";
    private static final String LAST_DIALOG_TIME = "last_dialog_time";
    private static final String FIRST_AD_REMINDER = "first_ad_reminder_shown";
    private static final String SECOND_AD_REMINDER = "second_ad_reminder_shown";
    private static final String REMOVE_AD_CLICKED = "remove_ad_clicked";
    private static final String REMOVE_AD_HIGHLIGHTED = "remove_ad_highlighted";
    private static final String MENU_HINT = "menu_hint_shown";
    private static final String FAMILY_CLICKED = "family_clicked";
    private static final String FIRST_REWARD_SHOWN = "first_reward_shown";
    private static final String FIRST_REWARD_HANDLED = "first_reward_handled";
    private static final String SECOND_REWARD_SHOWN = "second_reward_shown";
    private static final String SECOND_REWARD_HANDLED = "second_reward_handled";
    private static final String CHANNEL_REPORTED = "channel_reported";
    private static final String UPDATE_SHOWN_COUNT = "update_shown_count";
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String UPDATE_INTERVAL_DAYS = "update_interval_days";

    /**
     * Flags for one-time prompts, guides, badges and tips.
     */
    private static final String RATED = "rated";
    private static final String RATE_SHOWN = "rate_shown";
    private static final String INVITE_SHOWN = "invite_shown";
    private static final String SUCCESS_RATE_SHOWN = "success_rate_shown";
    private static final String LOGIN_SAVED = "login_saved";
    private static final String DOWNLOAD_BADGE = "download_badge";
    private static final String DOWNLOADS_TAB_NEW = "downloads_tab_new";
    private static final String LINK_TAB_SHOWN = "link_tab_shown";
    private static final String GUIDE_DISMISSED = "guide_dismissed";
    private static final String URL_GUIDE_SHOWN = "url_guide_shown";
    private static final String URL_GUIDE_DISMISSED = "url_guide_dismissed";
    private static final String TIPS_DISMISSED = "tips_dismissed";

    /**
     * Download counters; each setter stores the number it is given, so any incrementing is done by
     * the caller.
     */
    private static final String STARTED = "started";
    private static final String DOWNLOAD_COUNT = "download_count";
    private static final String HAS_DOWNLOADED = "has_downloaded";
    private static final String VIDEO_COUNT = "video_count";
    private static final String PIC_COUNT = "pic_count";
    private static final String OTHER_COUNT = "other_count";

    /**
     * Player wizard state: whether it still shows, and a stored time and count for it.
     */
    private static final String SHOW_PLAYER_WIZARD = "show_player_wizard";
    private static final String PLAYER_WIZARD_TIME = "player_wizard_time";
    private static final String PLAYER_WIZARD_COUNT = "player_wizard_count";

    /**
     * The only state. Every getter reads it afresh, so a value written through another
     * AppPreferences over the same store is seen at once.
     */
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Opens the file in private mode. Within one process the platform returns the same
        // SharedPreferences object for the same name, so several instances built this way share
        // one set of values.
        this(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Takes the store directly, which is how AppPreferencesFactory builds an instance.
     */
    public AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The default applies only when the key was never written: a stored false stays false even
     * where the default is true. A key holding another type makes getBoolean throw
     * ClassCastException.
     */
    private boolean bool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * Each put opens its own editor and calls apply(). The in-memory value changes at once and the
     * disk write follows in the background, so two setter calls are two separate writes, not one
     * combined change.
     */
    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // ---- language ----

    public int getLanguageIndex() {
        // 0 until an index is stored; the meaning of each index lies with the caller.
        return prefs.getInt(LANGUAGE, 0);
    }

    public void setLanguageIndex(int index) {
        put(LANGUAGE, index);
    }

    // ---- downloads and their settings ----

    /** The chosen download folder; the public Download folder until one is chosen. */
    public String getDownloadDirectory() {
        // Null when the key was never written.
        String dir = prefs.getString(DOWNLOAD_DIRECTORY, null);
        // A stored empty path is handled the same way as no path.
        if (dir == null || dir.isEmpty()) {
            // The fallback is worked out on every call and never written back, so the key still
            // reads as unset afterwards.
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return dir;
    }

    public void setDownloadDirectory(String directory) {
        put(DOWNLOAD_DIRECTORY, directory);
    }

    public String getCachePath() {
        // No fallback here, unlike the download folder: null until setCachePath stores a value.
        return prefs.getString(CACHE_PATH, null);
    }

    public void setCachePath(String path) {
        put(CACHE_PATH, path);
    }

    /** True while the download folder's volume has room left. */
    public boolean hasSpace() {
        File dir = new File(getDownloadDirectory());
        // The chosen folder may not exist yet. Climbing to the nearest existing ancestor means
        // that for a/b/c with only a present, free space is measured on a's volume.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // False when no ancestor exists (the parent chain ran out) or the volume reports 0 usable
        // bytes. Any positive amount, even one byte, counts as room.
        return dir != null && dir.getUsableSpace() > 0;
    }

    /** The clipboard watcher's and the settings screen's "quick download" switch. */
    public boolean isQuickDownloadMode() {
        // Absent key reads true, so quick download starts switched on.
        return bool(QUICK_DOWNLOAD, true);
    }

    public void setQuickDownloadMode(boolean enabled) {
        put(QUICK_DOWNLOAD, enabled);
    }

    public boolean isDownloadCompleteNotification() {
        // On by default until set false.
        return bool(COMPLETE_NOTIFICATION, true);
    }

    public void setDownloadCompleteNotification(boolean enabled) {
        put(COMPLETE_NOTIFICATION, enabled);
    }

    public boolean isDownloadPromptEnabled() {
        // Reads true while the key is absent.
        return bool(DOWNLOAD_PROMPT, true);
    }

    public boolean isBoostEnabled() {
        // Boost and auto-download both start off.
        return bool(BOOST, false);
    }

    public boolean isAutoDownload() {
        return bool(AUTO_DOWNLOAD, false);
    }

    public void setAutoDownload(boolean enabled) {
        put(AUTO_DOWNLOAD, enabled);
    }

    public boolean isStarted() {
        // Reads false until setStarted(true) is called.
        return bool(STARTED, false);
    }

    public void setStarted(boolean started) {
        put(STARTED, started);
    }

    public int getDownloadCount() {
        // 0 until set; like the video, picture and other counts below, it is an int that holds
        // exactly what was last stored.
        return prefs.getInt(DOWNLOAD_COUNT, 0);
    }

    public void setDownloadCount(int count) {
        put(DOWNLOAD_COUNT, count);
    }

    public boolean hasDownloaded() {
        return bool(HAS_DOWNLOADED, false);
    }

    public void setHasDownloaded(boolean downloaded) {
        put(HAS_DOWNLOADED, downloaded);
    }

    public int getVideoCount() {
        return prefs.getInt(VIDEO_COUNT, 0);
    }

    public void setVideoCount(int count) {
        put(VIDEO_COUNT, count);
    }

    public int getPicCount() {
        return prefs.getInt(PIC_COUNT, 0);
    }

    public void setPicCount(int count) {
        put(PIC_COUNT, count);
    }

    public int getOtherCount() {
        return prefs.getInt(OTHER_COUNT, 0);
    }

    public void setOtherCount(int count) {
        put(OTHER_COUNT, count);
    }

    // ---- browser ----

    public boolean cookiesEnabled() {
        // Cookies and the ad-block filter both start on; the browser flags that follow start off.
        return bool(COOKIES, true);
    }

    public boolean useAdBlockFilter() {
        return bool(AD_BLOCK, true);
    }

    public boolean shouldAutoScale() {
        return bool(AUTO_SCALE, false);
    }

    public int getUseTheme() {
        // Theme index, 0 when none is stored.
        return prefs.getInt(THEME, 0);
    }

    public boolean getRestartSetting() {
        return bool(RESTART, false);
    }

    public boolean getUseBlackStatusBar() {
        return bool(BLACK_STATUS_BAR, false);
    }

    public boolean getScrollToolbar() {
        return bool(SCROLL_TOOLBAR, false);
    }

    public boolean getFullScreen() {
        return bool(FULL_SCREEN, false);
    }

    public boolean getReloadOnReturn() {
        return bool(RELOAD_ON_RETURN, false);
    }

    public boolean getClearCacheExit() {
        return bool(CLEAR_CACHE_EXIT, false);
    }

    public boolean getClearCookiesExit() {
        return bool(CLEAR_COOKIES_EXIT, false);
    }

    public boolean getClearWebStorageExit() {
        return bool(CLEAR_WEB_STORAGE_EXIT, false);
    }

    public void setBrowserActive(boolean active) {
        put(BROWSER_ACTIVE, active);
    }

    /** Set once the login page has been passed. */
    public boolean isLoggedIn() {
        // Backed by the login_saved key, the same one setLoginSaved writes.
        return bool(LOGIN_SAVED, false);
    }

    public void setLoginSaved(boolean saved) {
        put(LOGIN_SAVED, saved);
    }

    public boolean isDownloadBadgeVisible() {
        return bool(DOWNLOAD_BADGE, false);
    }

    public void setDownloadBadgeVisible(boolean visible) {
        put(DOWNLOAD_BADGE, visible);
    }

    public void setDownloadsTabNew(boolean isNew) {
        put(DOWNLOADS_TAB_NEW, isNew);
    }

    /** The link-download tab has been opened. */
    public boolean hasUsedLinkDownload() {
        // Backed by link_tab_shown, written through setLinkTabShown.
        return bool(LINK_TAB_SHOWN, false);
    }

    public void setLinkTabShown(boolean shown) {
        put(LINK_TAB_SHOWN, shown);
    }

    /** The home guide was left through its browse button. */
    public boolean isGuideFinished() {
        // Backed by guide_dismissed, written through setGuideDismissed.
        return bool(GUIDE_DISMISSED, false);
    }

    public void setGuideDismissed(boolean dismissed) {
        put(GUIDE_DISMISSED, dismissed);
    }

    public boolean isUrlGuideShown() {
        return bool(URL_GUIDE_SHOWN, false);
    }

    public void setUrlGuideShown(boolean shown) {
        put(URL_GUIDE_SHOWN, shown);
    }

    public boolean isUrlGuideDismissed() {
        return bool(URL_GUIDE_DISMISSED, false);
    }

    public boolean isTipsDismissed() {
        return bool(TIPS_DISMISSED, false);
    }

    public void setTipsDismissed(boolean dismissed) {
        put(TIPS_DISMISSED, dismissed);
    }

    // ---- launches, recorded by SessionHelper ----

    public int getLaunchCount() {
        return prefs.getInt(LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        put(LAUNCH_COUNT, count);
    }

    /** Time of the first start; 0 until SessionHelper records it. */
    public long getFirstOpenTime() {
        return prefs.getLong(FIRST_OPEN_TIME, 0L);
    }

    public void setFirstOpenTime(long time) {
        put(FIRST_OPEN_TIME, time);
    }

    public long getInstallTime() {
        return prefs.getLong(INSTALL_TIME, 0L);
    }

    public void setInstallTime(long time) {
        put(INSTALL_TIME, time);
    }

    public long getLastLaunchTime() {
        return prefs.getLong(LAST_LAUNCH_TIME, 0L);
    }

    public void setLastLaunchTime(long time) {
        put(LAST_LAUNCH_TIME, time);
    }

    /** True until BrowserApp has done the first-run bookkeeping. */
    public boolean isFirstRun() {
        // Derived, not stored: true exactly while first_run_done reads false. It stays false after
        // setFirstRunDone(true) unless the flag is set back to false.
        return !getFirstRunDone();
    }

    public boolean getFirstRunDone() {
        return bool(FIRST_RUN_DONE, false);
    }

    public void setFirstRunDone(boolean done) {
        put(FIRST_RUN_DONE, done);
    }

    public void setTimestamp(long timestamp) {
        put(TIMESTAMP, timestamp);
    }

    public boolean isDailyPromptEnabled() {
        // On by default until set false.
        return bool(DAILY_PROMPT, true);
    }

    public void setDailyPromptEnabled(boolean enabled) {
        put(DAILY_PROMPT, enabled);
    }

    // ---- ads and the ad-free purchase ----

    public boolean isAdFree() {
        return bool(AD_FREE, false);
    }

    public boolean isAdEnabled() {
        // Negation of isAdFree, so with nothing stored ads are on.
        return !isAdFree();
    }

    public void setAdFreePurchased(boolean purchased) {
        put(AD_FREE, purchased);
    }

    /** Billing stores the ad-free product's price here. */
    public void saveAdFreeToken(String price) {
        // Written under ad_free_price, the same key getAdFreePrice reads.
        put(AD_FREE_PRICE, price);
    }

    public String getAdFreePrice() {
        // Returns an empty string when no price was ever saved.
        return prefs.getString(AD_FREE_PRICE, "");
    }

    public boolean isExitAdEnabled() {
        // On by default.
        return bool(EXIT_AD, true);
    }

    public long getLastInterstitialTime() {
        // 0 until first written, so time elapsed since "the last one" measured against 0 comes out
        // very large on first use.
        return prefs.getLong(LAST_INTERSTITIAL_TIME, 0L);
    }

    public void setLastInterstitialTime(long time) {
        put(LAST_INTERSTITIAL_TIME, time);
    }

    /**
     * Same rule as the interstitial time: 0 until written.
     */
    public long getLastDialogTime() {
        return prefs.getLong(LAST_DIALOG_TIME, 0L);
    }

    public void setLastDialogTime(long time) {
        put(LAST_DIALOG_TIME, time);
    }

    /** First remove-ad reminder (12 launches, 4 days) has been shown. */
    public boolean isFirstAdReminderShown() {
        return bool(FIRST_AD_REMINDER, false);
    }

    public void setFirstAdReminderShown(boolean shown) {
        put(FIRST_AD_REMINDER, shown);
    }

    /** The second reminder (28 launches, 9 days) is still due until it has been shown. */
    public boolean isSecondAdReminderEnabled() {
        return !isSecondAdReminderShown();
    }

    public boolean isSecondAdReminderShown() {
        return bool(SECOND_AD_REMINDER, false);
    }

    public void setSecondAdReminderShown(boolean shown) {
        put(SECOND_AD_REMINDER, shown);
    }

    public boolean isRemoveAdNew() {
        // Reads true while remove_ad_clicked is absent or false, so the entry counts as new until
        // setRemoveAdClicked(true).
        return !bool(REMOVE_AD_CLICKED, false);
    }

    public void setRemoveAdClicked(boolean clicked) {
        put(REMOVE_AD_CLICKED, clicked);
    }

    public boolean isRemoveAdHighlighted() {
        // Highlighted by default until set false.
        return bool(REMOVE_AD_HIGHLIGHTED, true);
    }

    public void setRemoveAdHighlighted(boolean highlighted) {
        put(REMOVE_AD_HIGHLIGHTED, highlighted);
    }

    /** The overflow menu's red dot (3 launches) has been shown. */
    public boolean isMenuHintShown() {
        return bool(MENU_HINT, false);
    }

    public void setMenuHintShown(boolean shown) {
        put(MENU_HINT, shown);
    }

    public boolean isFamilyAppsNew() {
        // Same pattern as isRemoveAdNew, driven by family_clicked.
        return !bool(FAMILY_CLICKED, false);
    }

    public void setFamilyAppsClicked(boolean clicked) {
        put(FAMILY_CLICKED, clicked);
    }

    public boolean isFirstRewardShown() {
        // Each reward has separate shown and handled flags, so a reward can be recorded as shown
        // but not yet handled.
        return bool(FIRST_REWARD_SHOWN, false);
    }

    public void setFirstRewardShown(boolean shown) {
        put(FIRST_REWARD_SHOWN, shown);
    }

    public boolean isFirstRewardHandled() {
        return bool(FIRST_REWARD_HANDLED, false);
    }

    public void setFirstRewardHandled(boolean handled) {
        put(FIRST_REWARD_HANDLED, handled);
    }

    public boolean isSecondRewardShown() {
        return bool(SECOND_REWARD_SHOWN, false);
    }

    public void setSecondRewardShown(boolean shown) {
        put(SECOND_REWARD_SHOWN, shown);
    }

    public boolean isSecondRewardHandled() {
        return bool(SECOND_REWARD_HANDLED, false);
    }

    public void setSecondRewardHandled(boolean handled) {
        put(SECOND_REWARD_HANDLED, handled);
    }

    public boolean isChannelReported() {
        // One-way flag, false until set.
        return bool(CHANNEL_REPORTED, false);
    }

    public void setChannelReported(boolean reported) {
        put(CHANNEL_REPORTED, reported);
    }

    // ---- update prompt ----

    public void setUpdateShownCount(int count) {
        // Write-only in this class; no getter reads update_shown_count here.
        put(UPDATE_SHOWN_COUNT, count);
    }

    public long getLastUpdateTime() {
        return prefs.getLong(LAST_UPDATE_TIME, 0L);
    }

    public void setLastUpdateTime(long time) {
        put(LAST_UPDATE_TIME, time);
    }

    public int getUpdateIntervalDays() {
        // 1 when nothing is stored.
        return prefs.getInt(UPDATE_INTERVAL_DAYS, 1);
    }

    // ---- rating and invite ----

    public boolean isRated() {
        // Rated and the three shown flags below all read false until set.
        return bool(RATED, false);
    }

    public void setRated(boolean rated) {
        put(RATED, rated);
    }

    public boolean isRateShown() {
        return bool(RATE_SHOWN, false);
    }

    public void setRateShown(boolean shown) {
        put(RATE_SHOWN, shown);
    }

    public boolean isInviteShown() {
        return bool(INVITE_SHOWN, false);
    }

    public void setInviteShown(boolean shown) {
        put(INVITE_SHOWN, shown);
    }

    public boolean isSuccessRateShown() {
        return bool(SUCCESS_RATE_SHOWN, false);
    }

    public void setSuccessRateShown(boolean shown) {
        put(SUCCESS_RATE_SHOWN, shown);
    }

    // ---- video player wizard ----

    public boolean shouldShowPlayerWizard() {
        // On by default, so the wizard counts as due until setShowPlayerWizard(false).
        return bool(SHOW_PLAYER_WIZARD, true);
    }

    public void setShowPlayerWizard(boolean show) {
        put(SHOW_PLAYER_WIZARD, show);
    }

    public long getPlayerWizardTime() {
        // The wizard's time and count both read 0 until written.
        return prefs.getLong(PLAYER_WIZARD_TIME, 0L);
    }

    public void setPlayerWizardTime(long time) {
        put(PLAYER_WIZARD_TIME, time);
    }

    public int getPlayerWizardCount() {
        return prefs.getInt(PLAYER_WIZARD_COUNT, 0);
    }

    public void setPlayerWizardCount(int count) {
        put(PLAYER_WIZARD_COUNT, count);
    }
}
