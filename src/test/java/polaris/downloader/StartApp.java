/*
 * Starts the app under Robolectric and follows its launch chain from the console. main runs the
 * nested Launch test through JUnitCore, because the Robolectric runner is what supplies the
 * Android environment. Launch resolves the launcher intent to an activity, starts it, lets the
 * main looper run, and repeats with whatever that screen started. It stops when nothing was
 * started, when the started intent names no component, or after five screens.
 */
package polaris.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the application, then the launcher intent,
 * following each screen that the shown one starts (the splash opens the browser after 1.2 s), and
 * prints the screen that ends up showing. Run it with the command in the README.
 */
public final class StartApp {
    public static void main(String[] args) {
        // Printing each failure's trace keeps errors visible, since JUnitCore reports failures
        // only through the returned Result.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 when the launch test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = null;
            // At most five screens are followed, so two screens that keep starting each other
            // cannot loop forever.
            for (int step = 0; intent != null && step < 5; step++) {
                // The package manager maps the intent to its manifest entry, whose class name is
                // then loaded and started.
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                Class<? extends Activity> screen =
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(screen, intent).setup().get();
                System.out.println("Started: " + screen.getName());
                // 1500 ms is more than the splash's delay, so its hand-off to the next screen runs
                // before the check.
                ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
                intent = shadowOf(shown).getNextStartedActivity();
                // An intent without a component was not aimed at a screen of this app, so the
                // chain ends on the screen that sent it.
                if (intent != null && intent.getComponent() == null) break;
            }
            System.out.println("Showing: " + shown.getClass().getName()
                    + (shown.isFinishing() ? " (finishing)" : "") + ", title \"" + shown.getTitle() + "\"");
        }
    }
}
