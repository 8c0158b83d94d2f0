/*
 * Starts a local HTTP server and the browser screen, then plays the page's part: the bridge that
 * the tab registered gets a touch held on an image, and the WebView's download listener gets a
 * file offer. Options and the download sheet are read from the latest dialog, and whether a
 * download really ran is judged by the GET paths the server records. waitFor joins the two clocks
 * by advancing the main looper and sleeping in real time, so background and server threads can
 * finish before a condition is checked. The server is stopped after each test.
 */
package polaris.downloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import polaris.downloader.MainActivity;
import polaris.downloader.dialog.ImageDownloadDialog;
import preferences.AppPreferences;
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * In the browser tab: a long-pressed image on the page gives its options, and a file the page
 * offers for download shows the download sheet whose Download starts the download. A server on
 * 127.0.0.1 serves the image and the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PageImageAndFileDownloadTest {
    /**
     * 54321 zero bytes; this length is the size the HEAD reply reports and the sheet must show.
     */
    private static final byte[] BODY = new byte[54321];
    private HttpServer server;
    private String base;
    /**
     * Server threads add to this list while the test thread reads it, so it must take concurrent
     * access.
     */
    private final List<String> gets = new CopyOnWriteArrayList<>();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A HEAD reply gives only the length; -1 in sendResponseHeaders means no body follows.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(BODY.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Only GETs are recorded, so a size lookup never counts as a download.
                gets.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Storage permissions are granted up front, so the download path does not stop to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No rate or invite prompt on this start.
        new AppPreferences(RuntimeEnvironment.getApplication()).setLastDialogTime(System.currentTimeMillis());
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        webView = activity.getTabsManager().currentTab().getWebView();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, apart from the looper clock that the loop advances.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round runs 100 ms of looper time, then sleeps 20 ms so other threads get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The page's script reports a touch held on an image, as the tab's bridge receives it. */
    private FBWebClient pressImage(String url) {
        // The tab's client is the object registered under this name for the page's script.
        FBWebClient bridge = (FBWebClient) shadowOf(webView).getJavascriptInterface("FBDownloader");
        // The address goes in as a page style would carry it, with each colon written as the CSS
        // escape \3a, so the bridge must undo the escape; the dialog title checked below shows
        // that it does.
        bridge.touchImageStart("background-image: url('" + url.replace(":", "\\3a ")
                + "');background-repeat: no-repeat", 1);
        return bridge;
    }

    private AlertDialog imageOptions() throws InterruptedException {
        // Runs 600 ms of looper time so tasks the press posted can run; a dialog from an earlier
        // press is not counted, since tapOption leaves it dismissed and only a showing list dialog
        // is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                && dialog.findViewById(R.id.dialog_list) != null ? (AlertDialog) dialog : null;
    }

    private void tapOption(AlertDialog dialog, int index, int title) {
        RecyclerView list = dialog.findViewById(R.id.dialog_list);
        // The row's title is checked before the click, so a change in option order fails here and
        // not at a later assertion.
        TextView row = list.getChildAt(index).findViewById(R.id.title_text);
        assertEquals(activity.getString(title), row.getText().toString());
        list.getChildAt(index).performClick();
        // Every option closes the dialog, which is why each later option needs a fresh press.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLongPressedImageGivesItsOptions() throws Exception {
        String image = base + "/img/cat.jpg";
        pressImage(image);
        AlertDialog dialog = imageOptions();
        RecyclerView list = dialog.findViewById(R.id.dialog_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // The title shows the address without its scheme.
        assertEquals(image.replace("http://", ""),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        tapOption(dialog, 0, R.string.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share sends the address as text through a chooser.
        assertEquals(image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        pressImage(image);
        tapOption(imageOptions(), 1, R.string.dialog_copy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pressImage(image);
        tapOption(imageOptions(), 2, R.string.dialog_download_image);
        // The image download is proven by the server receiving its GET.
        waitFor("the image download", () -> gets.contains("/img/cat.jpg"));
    }

    @Test
    public void aMovedTouchOpensNoOptions() throws Exception {
        // Moving after the press cancels it, so the options never show.
        pressImage(base + "/img/cat.jpg").touchImageMove("x", "y");
        assertNull(imageOptions());
    }

    /** The page offers its file: the download sheet shows, with the size its HEAD request gave. */
    private Dialog fileSheet() throws InterruptedException {
        // The length given is 0, so the size on the sheet has to come from the HEAD request; the
        // file name comes from the content disposition.
        shadowOf(webView).getDownloadListener().onDownloadStart(base + "/files/report.pdf",
                "Mozilla/5.0", "attachment; filename=\"report.pdf\"", "application/pdf", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ImageDownloadDialog);
        assertTrue(sheet.isShowing());
        assertEquals("report.pdf", ((TextView) sheet.findViewById(R.id.video_title)).getText().toString());
        TextView length = sheet.findViewById(R.id.length);
        // Formatted the way the sheet formats it, so the texts can match.
        String size = Formatter.formatFileSize(activity, BODY.length);
        waitFor("the size from the HEAD request", () -> size.equals(length.getText().toString()));
        return sheet;
    }

    @Test
    public void aPageDownloadShowsTheSheetAndDownloadStartsIt() throws Exception {
        // The download checks free space through StatFs, which Robolectric answers from these
        // registered figures.
        ShadowStatFs.registerStats("/", 1000, 500, 500); // room for the file
        Dialog sheet = fileSheet();
        sheet.findViewById(R.id.download_button).performClick();
        // Download closes the sheet at once; the transfer and its toast come later on other
        // threads and are waited for.
        assertFalse(sheet.isShowing());
        waitFor("the file download", () -> gets.contains("/files/report.pdf"));
        waitFor("the pending toast", () -> activity.getString(R.string.download_pending).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFullDownloadFolderShowsTheNoSpaceDialogAndStartsNothing() throws Exception {
        ShadowStatFs.registerStats("/", 1000, 0, 0); // no room
        fileSheet().findViewById(R.id.download_button).performClick();
        String noSpace = activity.getString(R.string.s_download_hint_sd_card_no_space);
        waitFor("the no-space dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && noSpace.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // Half a second of real time gives a download, had one started, the chance to reach the
        // server before the check that none did.
        Thread.sleep(500);
        assertFalse(gets.contains("/files/report.pdf"));
    }
}
