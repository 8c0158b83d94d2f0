/*
 * Exercises ad loading and the lazy image view inside FilesActivity. Slot names map to a source
 * and a unit through remote config defaults, AdLoader.getInstance gives the loader for a slot, and
 * loadAds reports through an AdLoadListener. House ads come from ProphetSrcStore entries, and a
 * click's intent is read from the activity's shadow. Time is moved with ShadowLooper, so delays
 * and timeouts pass without real waiting.
 */
package polaris.ad.adapters

import adlistener.AdLoadListener
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import polaris.ad.imageloader.widget.BasicLazyLoadImageView
import polaris.bean.ProphetSrcBean
import polaris.downloader.browser.activity.FilesActivity
import prophet.ProphetSrcStore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    @Test
    fun configuredLovinPlacementEndsInTheAdaptersFailureCallbackAndTheCardStaysHidden() {
        // Each slot value is a source prefix and a unit, separated by a colon.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf<String, Any>("slot_downloads_native" to "lovin_media:unit-d", "slot_home_native" to "lovin_media:unit-h"))
        // The downloads list asks for its card as it opens, and keeps it hidden without an ad.
        val a = Robolectric.buildActivity(FilesActivity::class.java, Intent().putExtra("TAB_INDEX", 1)).setup().get()
        // One second of looper time lets the list's own request answer before its card is checked.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, a.getDownloadingFragment()!!.mNativeAdContainer.visibility)
        // The browser screen's request for its home card, with a listener that records the answer.
        val errors = ArrayList<String>()
        AdLoader.getInstance("slot_home_native", a).loadAds(a, 2, 2000L, false, object : AdLoadListener() {
            override fun onAdError(source: String) {
                errors.add(source)
            }
        })
        // Nothing has been reported while the load is still pending.
        assertTrue(errors.isEmpty())
        // The SDK's "no fill" ends the load: no timeout follows.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // Exactly one error, the SDK's no-fill, and no second error from a timeout after 30 s of
        // looper time.
        assertEquals(listOf("ErrorCode: No fill 204"), errors)
    }

    /** A house ad for the app pkg in the home slot, shown as the browser screen shows it, then clicked. */
    private fun clickHouseAd(a: FilesActivity, pkg: String) {
        // The home slot now points at the house source.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("slot_home_native" to "pp:house"))
        val bean = ProphetSrcBean()
        bean.type = "app"
        bean.pkg = pkg
        // The house slot's list is saved directly, with one app entry.
        ProphetSrcStore.getInstance().saveSlotProphetSrcList("house", listOf(bean))
        a.getSharedPreferences("prophet", 0).edit().putLong("houseSlotAdRefresh", System.currentTimeMillis()).commit()
        var loaded: IAdAdapter? = null
        AdLoader.getInstance("slot_home_native", a).loadAds(a, 2, 2000L, false, object : AdLoadListener() {
            override fun onAdLoaded(adAdapter: IAdAdapter) {
                loaded = adAdapter
            }
        })
        // loaded is set before loadAds returns here; otherwise the !! throws.
        loaded!!.getAdView(a, AdLoader.getConfig("slot_home_native")).performClick()
    }

    @Test
    fun houseAdForAnAppNotInstalledOpensThatAppsStorePageInTheBrowserWithoutTheStoreApp() {
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        // With activity checks on, an intent that nothing resolves would throw, so the browser
        // added below is the only target.
        shadowOf(a.application).checkActivities(true)
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // The https VIEW filter makes the added browser the handler for the web store page.
            addDataScheme("https")
        })
        clickHouseAd(a, "com.example.tool")
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tool", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun houseAdForAnInstalledAppWithoutAnEntryScreenOpensNothing() {
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        // The package is installed, but no activity is registered for it.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.tool" })
        clickHouseAd(a, "com.example.tool")
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun lazyImageWhoseShownBitmapWasRecycledLoadsItsUrlAgain() {
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        val view = BasicLazyLoadImageView(a, null)
        val url = "http://127.0.0.1:9/ad.png"
        // The url is not served; the test hands a bitmap in itself.
        view.loadImage(url)
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        view.onBitmapReady(bmp, url)
        // The shown bitmap is recycled before drawing, which is the case under test.
        bmp.recycle()
        view.draw(Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        // The placeholder stands in while the url loads again.
        assertTrue(view.drawable is ColorDrawable)
    }
}
