/*
 * Drives the update check end to end under Robolectric. Each test seeds remote config defaults,
 * builds MainActivity, and steps the main looper in 100 ms rounds while the background task runs
 * in real time. It then inspects the dialog that holds the updatenow view. The static
 * UpdateDialog.updateType is state shared with the app: setUp zeroes it and startBrowser polls it
 * to learn that the task has given its mode. Started intents are read from the activity's shadow
 * after the ones from startup have been drained.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import polaris.downloader.MainActivity;
import preferences.AppPreferences;
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * The update check one second after the browser starts: the remote versioncode against the
 * installed version (1 in the manifest), and update_home_show with the range, texts and prompt mode.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Preferences over the test application. setUp and one test write timestamps through it that
     * the browser reads when it starts.
     */
    private final AppPreferences settings = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // No rate or invite prompt on these starts.
        settings.setLastDialogTime(System.currentTimeMillis());
        // startBrowser waits for this static to leave zero, so a mode left by an earlier test
        // would end that wait at once.
        UpdateDialog.updateType = 0;
    }

    @After
    public void tearDown() {
        // The remote values outlive the test class: later starts see no update.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<>());
    }

    /**
     * Seeds the values the check reads: versioncode as a string, and update_home_show as JSON text
     * with a 0 to 5 range and the given updateType. The tests use 2 for the prompt with a later
     * button and 3 for the forced one.
     */
    private void remote(String versionCode, int mode) {
        Map<String, Object> values = new HashMap<>();
        values.put("versioncode", versionCode);
        values.put("update_home_show", "{\"minVersion\":\"0\",\"maxVersion\":\"5\",\"updateTitle\":\"Version 2\","
                + "\"updateInfo\":\"Faster downloads\",\"updateType\":" + mode + "}");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    /** Starts the browser and lets time pass until the check's task has given its mode. */
    private MainActivity startBrowser(boolean taskRuns) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop always runs at least 20 rounds, which is 2 s of looper time and enough for the
        // check posted one second after start. With taskRuns set, it goes on up to 400 rounds
        // until updateType changes. The 50 ms real sleep gives the background thread time to work,
        // since idleFor only moves the main looper's clock.
        for (int i = 0; i < 20 || (taskRuns && UpdateDialog.updateType == 0 && i < 400); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return activity;
    }

    /**
     * Returns the first showing dialog whose layout has the updatenow button, or null, skipping
     * any other dialog the start shows.
     */
    private Dialog updatePrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.updatenow) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void aVersionAboveTheInstalledOneShowsThePromptThatOpensTheStore() throws Exception {
        remote("2", 2);
        MainActivity activity = startBrowser(true);
        Dialog prompt = updatePrompt();
        assertNotNull(prompt);
        assertEquals("Version 2", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        assertEquals("Faster downloads", ((TextView) prompt.findViewById(R.id.description)).getText().toString());
        // Mode 2 keeps the later button visible.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.laterupdate).getVisibility());

        // Drains the intents started while the browser came up, so the next read is the one the
        // click starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        prompt.findViewById(R.id.updatenow).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // The store intent is pinned to the store app's package rather than left to a chooser.
        assertEquals("com.android.vending", store.getPackage());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void aVersionNotAboveTheInstalledOneShowsNothing() throws Exception {
        remote("1", 2);
        // No mode is awaited here, so only the 20 base rounds run before the check for a prompt.
        startBrowser(false);
        assertNull(updatePrompt());
    }

    @Test
    public void theOptionalPromptWaitsAnIntervalAfterTheLastOne() throws Exception {
        remote("2", 2);
        // A prompt recorded just now puts this start inside the waiting interval.
        settings.setLastUpdateTime(System.currentTimeMillis());
        startBrowser(true);
        // The task still ran and gave mode 2; only showing the prompt was held back.
        assertEquals(2, UpdateDialog.updateType);
        assertNull(updatePrompt());
    }

    @Test
    public void theForcedPromptHasNoLater() throws Exception {
        // Mode 3 is the forced prompt.
        remote("2", 3);
        startBrowser(true);
        assertEquals(View.GONE, updatePrompt().findViewById(R.id.laterupdate).getVisibility());
    }

    /** Runs the task as the browser's check does, until its result has been handled. */
    private void runToEnd(UpdateCheckTask task) throws InterruptedException {
        // Polls the AsyncTask status while stepping the looper, so onPostExecute gets to run, for
        // at most 400 rounds. It returns quietly on timeout, so callers that need the end assert
        // the status themselves.
        task.execute();
        for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void theTaskItselfShowsNoPromptWhenTheVersionIsNotNewer() throws Exception {
        remote("1", 2);
        MainActivity activity = startBrowser(false);
        // Built directly rather than by the start check. With versioncode 1 remote, its result
        // must still leave no prompt.
        runToEnd(new UpdateCheckTask(activity, "1.03.31.0828", 0, 2, "Version 2", "Faster downloads"));
        assertNull(updatePrompt());
    }

    @Test
    public void aUserCheckWhoseUpdateLinkNoAppOpensKeepsTheAppRunning() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("versioncode", "2");
        // A web link as the update source, with no app installed on the test device that opens it.
        values.put("force_update_source", "https://example.org/update");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        MainActivity activity = startBrowser(false);
        // With activity checks on, starting an intent that no activity resolves throws, as it does
        // on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        UpdateCheckTask task = new UpdateCheckTask(activity, "1.03.31.0828", 1, 0, "", "");
        runToEnd(task);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The task finished and started nothing, so the failed start did not end the run.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
