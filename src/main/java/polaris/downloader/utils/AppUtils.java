package polaris.downloader.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polaris.downloader.BrowserApp;
import preferences.AppPreferences;

/**
 * Language, preference and small device helpers.
 */
public final class AppUtils {
    /** Read by the rename check of the image dialog; no mode is ever set. */
    public static int mode;

    private AppUtils() {
    }

    /** The device's own language, whatever the app shows. */
    public static Locale defaultLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    /** A context whose resources resolve in the given language. */
    public static Context wrapContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * The saved settings. Also usable before the component exists (attachBaseContext), as it reads
     * the same preferences file.
     */
    public static AppPreferences settingsFor(Context context) {
        return new AppPreferences(context);
    }

    /** The running app's settings. */
    public static AppPreferences getSettings() {
        BrowserApp app = BrowserApp.getInstance();
        AppPreferences settings = app.getSettings();
        return settings != null ? settings : settingsFor(app);
    }

    /** Makes the language the default for new formatting and resources. */
    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
    }

    /** Switches the context's resources to the language. */
    @SuppressWarnings("deprecation")
    public static void updateLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** An empty JPEG file in the pictures folder, for the camera to write into. */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
