/*
 * Drives the settings screen of NewSettingsActivity: stored values in its rows, toggles, the
 * download-folder chain, feedback and privacy links, the disclaimer, language and rating. open
 * rebuilds the activity and keeps its controller, which later steps use to read started intents
 * and to pause and resume. tap finds a preference's row in the fragment's list and clicks it as a
 * user would, then runs the main looper. The folder tests walk from the download row to
 * StorageSettingActivity and on to LocationSelectionActivity, building each screen from the intent
 * the one before it started.
 */
package polaris.downloader.settings.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;
import polaris.downloader.BrowserApp;
import polaris.downloader.MainActivity;
import polaris.downloader.instagram.settings.activity.NewSettingsActivity;
import polaris.downloader.settings.activity.LocationSelectionActivity;
import polaris.downloader.settings.activity.StorageSettingActivity;
import polaris.downloader.utils.AppUtils;
import preferences.AppPreferences;
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * The settings screen: its rows, toggles, download folder (volumes and folder browser), feedback,
 * privacy, disclaimer, language and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * This is the same preferences object the screen reads and writes, so values set before open
     * show in the rows and taps can be read back here.
     */
    private AppPreferences settings;
    private ActivityController<NewSettingsActivity> controller;

    @Before
    public void setUp() {
        settings = BrowserApp.getInstance().getSettings();
        // Storage permissions are granted so the folder screens can list volumes and folders
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PreferenceFragment open() {
        controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        // PreferenceFragment is the platform class, so it is found through the platform fragment
        // manager by its container id.
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps the row of key as a user does, through the preference list. */
    private void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared by identity, because the adapter holds the same Preference
            // objects the fragment returns.
            if (adapter.getItem(i) == preference) {
                // A real row view and its item id are passed, as a touch on the list would pass
                // them.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key that is not a shown row fails the test instead of being ignored.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void rowsShowTheirStoredValues() {
        // Both values are stored before open, so the rows read them when they are created.
        settings.setDownloadDirectory("/sdcard/MyVideos");
        settings.setQuickDownloadMode(false);
        PreferenceFragment fragment = open();
        assertEquals("/sdcard/MyVideos", fragment.findPreference("download").getSummary());
        assertFalse(((CheckBoxPreference) fragment.findPreference("quick_download_mode")).isChecked());
        // Nothing sets this toggle, so the screen is expected to show it on by default.
        assertTrue(((CheckBoxPreference) fragment.findPreference("download_complete_noti")).isChecked());
        // The version row's title is expected to end with the app's version string.
        assertTrue(fragment.findPreference("version").getTitle().toString().endsWith("1.03.31.0828"));
        for (String key : new String[] {"feedback", "privacy", "disclaimer", "rate", "language"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void aToggleIsStored() {
        PreferenceFragment fragment = open();
        // Each tap flips the stored value, so one tap turns the default-on toggle off and two taps
        // on quick mode turn it off and on again.
        tap(fragment, "download_complete_noti");
        assertFalse(settings.isDownloadCompleteNotification());
        tap(fragment, "quick_download_mode");
        assertFalse(settings.isQuickDownloadMode());
        tap(fragment, "quick_download_mode");
        assertTrue(settings.isQuickDownloadMode());
    }

    @Test
    public void aFolderChosenInTheBrowserIsStoredAndShownOnTheDownloadRow() {
        File root = new File(settings.getDownloadDirectory());
        File movies = new File(root, "Movies");
        // One visible folder and one dot folder are made, so the browser can be checked to hide
        // the second one.
        assertTrue(movies.mkdirs());
        assertTrue(new File(root, ".hidden").mkdirs());
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            // Every app external files folder is marked mounted, so the storage screen lists each
            // volume.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        PreferenceFragment fragment = open();

        // The row sends to the storage volumes only up to Android 10.
        int sdk = Build.VERSION.SDK_INT;
        // The level is forced only for the tap and restored in finally, so later code sees the
        // real level even if the tap throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            tap(fragment, "download");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The next started activity is read from the settings activity's shadow.
        Intent toStorage = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StorageSettingActivity.class.getName(), toStorage.getComponent().getClassName());
        StorageSettingActivity storage = Robolectric.buildActivity(StorageSettingActivity.class, toStorage).setup().get();
        ListView volumes = storage.findViewById(R.id.setting_lv);
        assertTrue(volumes.getAdapter().getCount() > 0);
        // A null view is passed because the volume list's listener uses only the position.
        volumes.performItemClick(null, 0, 0);

        Intent toBrowser = shadowOf(storage).getNextStartedActivity();
        assertEquals(LocationSelectionActivity.class.getName(), toBrowser.getComponent().getClassName());
        LocationSelectionActivity browser = Robolectric.buildActivity(LocationSelectionActivity.class, toBrowser).setup().get();
        ListView folders = browser.findViewById(R.id.folder_list_view);
        assertEquals(1, folders.getAdapter().getCount()); // the dot folder is hidden
        // Clicking the row selects the folder, and the OK button stores it and finishes the
        // browser.
        folders.getAdapter().getView(0, null, folders).performClick();
        browser.findViewById(R.id.ok_button).performClick();

        assertTrue(browser.isFinishing());
        assertEquals(movies.getPath(), settings.getDownloadDirectory());
        // The pause and resume let the fragment refresh the download row's summary from the stored
        // folder.
        controller.pause().resume();
        assertEquals(movies.getPath(), fragment.findPreference("download").getSummary());
    }

    private MainActivity startBrowser() {
        // No rate or invite prompt on this start.
        settings.setLastDialogTime(System.currentTimeMillis());
        MainActivity browser = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the browser's startup work finish before the tests look at its tabs.
        ShadowLooper.idleMainLooper();
        return browser;
    }

    @Test
    public void feedbackAndPrivacyOpenInABrowserTab() {
        MainActivity browser = startBrowser();
        // Each row is paired with the URL prefix its page is expected to load.
        String[][] rows = {{"feedback", "https://docs.google.com/forms/"}, {"privacy", "https://privacy-policy.example"}};
        for (String[] row : rows) {
            // Settings is opened again for each row, because a tap finishes the activity.
            tap(open(), row[0]);
            assertTrue(controller.get().isFinishing());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            // The page loads in the current tab of the browser built earlier, and it is checked
            // through the shadow WebView's last loaded URL.
            WebView page = browser.getTabsManager().currentTab().getWebView();
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(row[1]));
        }
    }

    @Test
    public void theDisclaimerShowsAndClosesOnItsButton() {
        tap(open(), "disclaimer");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.tv_disclaimer_1);
        // The disclaimer text is expected to contain the app's name.
        assertTrue(text.getText().toString().contains(controller.get().getString(R.string.app_name)));
        dialog.findViewById(R.id.tv_get).performClick();
        // The tv_get view closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRemovableVolumeOffersTheAppFolderThereAndConfirmStoresIt() {
        // A second external folder is added, and it comes last in the list the app reports.
        ShadowEnvironment.addExternalDir("sdcard1");
        File[] dirs = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        for (File dir : dirs) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        File card = dirs[dirs.length - 1];
        // Only the last folder is marked removable, and its row is the one tapped below.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        StorageSettingActivity storage = Robolectric.buildActivity(StorageSettingActivity.class).setup().get();
        ListView volumes = storage.findViewById(R.id.setting_lv);
        // The storage screen shows one row per app external files folder.
        assertEquals(dirs.length, volumes.getAdapter().getCount());
        volumes.performItemClick(null, dirs.length - 1, 0);

        // The volume root is the path before /Android/data/; for a card folder
        // /x/sdcard1/Android/data/pkg/files, the root is /x/sdcard1 and the app folder is
        // /x/sdcard1/Android/data/pkg/files/Download.
        String root = card.getPath().substring(0, card.getPath().indexOf("/Android/data/"));
        String appFolder = root + "/Android/data/" + storage.getPackageName() + "/files/Download";
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = confirm.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(appFolder));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the positive button of the confirmation stores the app folder as the download
        // folder.
        assertEquals(appFolder, settings.getDownloadDirectory());
    }

    @Test
    public void aLanguageChoiceIsStoredAppliedAndRestartsTheBrowser() {
        startBrowser();
        PreferenceFragment fragment = open();
        tap(fragment, "language");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Choosing item 2 is expected to store index 2 and switch the app to the "es" language.
        DialogSingleChoiceExtKt.checkItem(dialog, 2);
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, AppUtils.settingsFor(BrowserApp.getInstance()).getLanguageIndex());
        assertEquals("es", Locale.getDefault().getLanguage());
        // Both the default locale and the application's resource configuration must change, not
        // just the stored index.
        assertEquals("es", BrowserApp.getInstance().getResources().getConfiguration().locale.getLanguage());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, so the restart clears the old task and starts
        // MainActivity in a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
    }

    private void rate(PreferenceFragment fragment, int stars) {
        tap(fragment, "rate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        MaterialRatingBar bar = dialog.findViewById(R.id.rate);
        // The rating is set on the bar directly, and the ratenow button then submits it.
        bar.setRating(stars);
        dialog.findViewById(R.id.ratenow).performClick();
        ShadowLooper.idleMainLooper();
        // Any rating marks the app as rated and closes the dialog, whatever the number of stars.
        assertTrue(settings.isRated());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateAtFiveStarsOpensTheStore() {
        PreferenceFragment fragment = open();
        rate(fragment, 5);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Five stars open the store page for this package, aimed at the store app's package.
        assertEquals("market://details?id=" + BrowserApp.getInstance().getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void rateBelowFiveStarsOpensTheFeedbackForm() {
        PreferenceFragment fragment = open();
        rate(fragment, 3);
        // Below five stars no activity starts; instead a feedback dialog with a text input is
        // shown.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertNotNull(feedback.findViewById(R.id.text_input));
    }
}
