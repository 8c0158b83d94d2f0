/*
 * Robolectric tests of the remove-ads flow in FilesActivity: the prices the offer dialog shows,
 * the billing sheet that the buy button and the second menu item open, and how a reported purchase
 * sets the ad-free flag and hides the menu item. State is read through BrowserApp's settings and
 * the most recently shown dialog, so a check made right after a click sees the dialog that click
 * opened.
 */
package ads.dialog

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.g_2
import com.android.billingclient.api.j_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import polaris.downloader.BrowserApp
import polaris.downloader.browser.activity.FilesActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoveAdsTest {
    /**
     * A getter, so it is re-read on every use; the !! fails the test at once if no settings object
     * exists.
     */
    private val prefs get() = BrowserApp.getInstance().getSettings()!!

    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    /**
     * Shared check: the newest dialog is showing, its description holds purchase_error, and its
     * progress bar is GONE.
     */
    private fun assertBillingSheetShowsTheError(a: FilesActivity) {
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(a.getString(R.string.purchase_error), text(sheet, R.id.description))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.progressbar).visibility)
    }

    @Test
    fun offerShowsThePricesAndBuyOpensTheBillingSheetWithItsError() {
        // The price is stored before the activity is built and the menu is clicked. The offer is
        // then expected to show it as the real price and twice it, $3.98, as the original price.
        prefs.saveAdFreeToken("$1.99")
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        shadowOf(a).clickMenuItem(R.id.remove_ad)
        val offer = ShadowDialog.getLatestDialog()
        assertEquals("$1.99", text(offer, R.id.realprice))
        assertEquals("$3.98", text(offer, R.id.originprice))
        offer.findViewById<View>(R.id.ad_buy_now).performClick()
        // Buying closes the offer before the sheet is checked, and the ad-free flag is still false
        // afterwards.
        assertFalse(offer.isShowing)
        assertBillingSheetShowsTheError(a)
        assertFalse(prefs.isAdFree())
    }

    @Test
    fun withoutAStoredPriceTheMenuOpensTheBillingSheet() {
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        // No price is stored here, and remove_ad2 is clicked instead of remove_ad; the sheet is
        // expected right away with the same error.
        shadowOf(a).clickMenuItem(R.id.remove_ad2)
        assertBillingSheetShowsTheError(a)
    }

    @Test
    fun aReportedPurchaseMakesTheUserAdFreeAndRemovesTheMenuItem() {
        val c = Robolectric.buildActivity(FilesActivity::class.java).setup()
        val a = c.get()
        assertTrue(a.removeAdItem!!.isVisible)
        // Built directly on the activity; its i method is called by hand below.
        val billing = BillingManager(a)
        // A pending purchase unlocks nothing.
        billing.i(g_2(0), listOf(j_2(2, "token", false)))
        assertFalse(prefs.isAdFree())
        // Only j_2's first argument differs from the call above, 1 instead of 2, and only after
        // this call does isAdFree read true.
        billing.i(g_2(0), listOf(j_2(1, "token", false)))
        assertTrue(prefs.isAdFree())
        assertTrue(BrowserApp.getInstance().hasSettings())
        // Back from the purchase screen.
        c.pause().resume()
        // Runs main-looper tasks due within the next 1000 ms, so the visibility check sees any
        // work queued by the pause and resume.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertFalse(a.removeAdItem!!.isVisible)
    }
}
