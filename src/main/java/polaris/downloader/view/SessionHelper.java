package polaris.downloader.view;

import android.content.pm.PackageManager;

import polaris.downloader.BrowserApp;
import polaris.downloader.utils.AppUtils;
import preferences.AppPreferences;

/**
 * Records each start of the app: the launch count, the first-open time and the install time that
 * the launch- and day-gated prompts read.
 */
public final class SessionHelper {
    private static final SessionHelper INSTANCE = new SessionHelper();

    private SessionHelper() {
    }

    public static SessionHelper instance() {
        return INSTANCE;
    }

    public void start() {
        BrowserApp app = BrowserApp.getInstance();
        AppPreferences settings = AppUtils.getSettings();
        long now = System.currentTimeMillis();
        settings.setLaunchCount(settings.getLaunchCount() + 1);
        if (settings.getFirstOpenTime() == 0L) {
            settings.setFirstOpenTime(now);
        }
        if (settings.getInstallTime() == 0L) {
            long installTime = now;
            try {
                installTime = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            settings.setInstallTime(installTime > 0L ? installTime : now);
        }
    }
}
