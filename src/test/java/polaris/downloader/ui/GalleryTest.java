/*
 * Opens GalleryActivity for one downloaded picture and checks what it shows and what its menu
 * does. setUp writes a real 40 by 30 PNG into the public Downloads folder and points the test's
 * external storage root at that folder's parent, so the FileProvider can serve the file. It then
 * builds a visible activity from an intent carrying a DownloadItemInfo as extra_file. Each test
 * acts through the menu or the repost sheet and reads back the started intents, the clipboard or
 * the latest dialog.
 */
package polaris.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import polaris.downloader.download.DownloadItemInfo;
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * A downloaded picture opened from its download-complete notification: the gallery shows it, and
 * its menu shares it, copies its link and reposts it through the repost sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The item is kept so the copy test can compare the clipboard with its website.
     */
    private DownloadItemInfo info;
    private GalleryActivity gallery;

    @Before
    public void setUp() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder may not exist in a fresh test storage, and the picture is written into it.
        dir.mkdirs();
        // As on a device, the public folders lie in the external storage; and the FileProvider
        // forgets the folders of earlier tests.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File picture = new File(dir, "cat.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real PNG is written so the gallery's loader can decode it to a bitmap;
            // try-with-resources closes the stream.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        info = new DownloadItemInfo();
        info.mFilePath = picture.getPath();
        info.mWebsite = "https://m.facebook.com/photo/1";
        // As the download-complete notification opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("extra_file", info);
        // visible() attaches the window, so views are laid out and menu items can be clicked.
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().visible().get();
    }

    @Test
    public void theGalleryShowsThePicture() throws Exception {
        GalleryViewPager pager = gallery.findViewById(R.id.vp_images);
        // The single file gives the pager exactly one page.
        assertEquals(1, pager.getAdapter().getCount());
        ImageView page = (ImageView) pager.getChildAt(0);
        long end = System.currentTimeMillis() + 20000;
        // The picture loads asynchronously, so the loop runs the main looper in 50 ms steps for up
        // to 20 seconds; if it is still empty, the assertion below fails.
        while (page.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(page.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void shareHandsTheFileToTheChoiceOfApps() {
        shadowOf(gallery).clickMenuItem(R.id.share);
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // No package is set, so the share is not aimed at one app and the user chooses.
        assertEquals(null, share.getPackage());
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The content URI's path ends with the file's name, which shows the FileProvider serves
        // this picture.
        assertTrue(stream.getPath().endsWith("/cat.png"));
    }

    @Test
    public void copyPutsThePageLinkOnTheClipboard() {
        shadowOf(gallery).clickMenuItem(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the page link stored in the item, not the file path.
        assertEquals(info.mWebsite, clipboard.getText().toString());
    }

    private Dialog openRepostSheet() {
        shadowOf(gallery).clickMenuItem(R.id.repost);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    @Test
    public void theRepostSheetOffersItsThreeTargetsAndEachStartsItsShare() {
        Dialog sheet = openRepostSheet();
        sheet.findViewById(R.id.ins).performClick();
        // Tapping a target closes the sheet before the share starts.
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ins target wraps its send in a chooser, and EXTRA_INTENT holds the send aimed at a
        // component in that package.
        Intent instagram = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, instagram.getAction());
        assertEquals("com.instagram.android", instagram.getComponent().getPackageName());
        assertEquals("image/png", instagram.getType());

        // The sheet is opened again for each target because every tap closes it; fac and wa set
        // their package on the send directly instead of going through a chooser.
        openRepostSheet().findViewById(R.id.fac).performClick();
        Intent facebook = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertNotNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));

        openRepostSheet().findViewById(R.id.wa).performClick();
        Intent whatsapp = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertNotNull(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
