package polaris.ad.adapters

import adlistener.AdLoadListener
import android.content.Intent
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import polaris.downloader.browser.activity.FilesActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    @Test
    fun configuredLovinPlacementEndsInTheAdaptersFailureCallbackAndTheCardStaysHidden() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf<String, Any>("slot_downloads_native" to "lovin_media:unit-d", "slot_home_native" to "lovin_media:unit-h"))
        // The downloads list asks for its card as it opens, and keeps it hidden without an ad.
        val a = Robolectric.buildActivity(FilesActivity::class.java, Intent().putExtra("TAB_INDEX", 1)).setup().get()
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, a.getDownloadingFragment()!!.mNativeAdContainer.visibility)
        // The browser screen's request for its home card, with a listener that records the answer.
        val errors = ArrayList<String>()
        AdLoader.getLoader("slot_home_native", a).loadAd(a, 2, 2000L, false, object : AdLoadListener() {
            override fun onAdError(source: String) {
                errors.add(source)
            }
        })
        assertTrue(errors.isEmpty())
        // The SDK's "no fill" ends the load: no timeout follows.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(listOf("ErrorCode: No fill 204"), errors)
    }
}
