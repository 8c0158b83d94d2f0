/*
 * Robolectric tests that check three app-start paths against the running application. The first
 * launches the splash screen with a "url" extra and follows it to the browser screen, which then
 * opens that link. The second reads ad slot entries from remote config strings and checks which
 * slots the ad-free setting switches off. The third attaches fresh application objects to check
 * that the chosen language index sets the resource locale. The tests share the application's
 * settings, so a value written in one step is what the next step reads.
 */
package polaris.downloader

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import ads.CacheEntry
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import polaris.ad.adapters.AdLoader
import polaris.downloader.download.DownloadConfig
import polaris.downloader.utils.AppUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric created
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BrowserApp

    @Test
    fun launcherShowsSplashThenMainActivityWithTheUrl() {
        assertNotNull(app.settings)
        // The application has already counted one launch while being created, before the test body
        // runs.
        assertEquals(1, app.settings!!.launchCount)
        val url = "https://example.com/page"
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("url", url)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Nothing is started at once: the splash only moves on after a delay on the main looper.
        assertNull(shadowOf(splash).nextStartedActivity)
        // Advancing the main looper clock by 1200 ms runs the splash's delayed start, which also
        // finishes the splash.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(url, next.getStringExtra("url"))
        assertTrue(splash.isFinishing)
        // The browser screen opens the forwarded link.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The browser screen hands the forwarded link on as the data of the next activity it
        // starts.
        assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun remoteConfigAdEntriesAreParsed() {
        // configSource is a private static field, so it is read by reflection with a null
        // receiver.
        val field = AdLoader::class.java.getDeclaredField("configSource").apply { isAccessible = true }
        val source = field.get(null) as AdLoader.AdConfigSource
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf("slot_x" to "adm:unit1; lovin_media:unit2:600:3\r\n;pp:u3:abc;bad")
        )
        // Traced from the slot string: "adm:unit1" gets the default time 2700 and size 1,
        // "lovin_media:unit2:600:3" keeps both numbers after trimming "\r\n", "pp:u3:abc" falls
        // back to the defaults because its time is not a number, and "bad" has no key and is
        // dropped.
        val entries = source.getConfigs("slot_x").map { listOf(it.adType, it.placementKey, it.cacheTime, it.cacheSize) }
        assertEquals(
            listOf(listOf("adm", "unit1", 2700, 1), listOf("lovin_media", "unit2", 600, 3), listOf("pp", "u3", 2700, 1)),
            entries
        )
        assertEquals(emptyList<CacheEntry>(), source.getConfigs("slot_none"))
        assertFalse(source.isPlacementDisabled("slot_x"))
        // The purchase flag lives in the shared settings, so the config source sees it on its next
        // check without being rebuilt.
        app.settings!!.setAdFreePurchased(true)
        assertTrue(source.isPlacementDisabled("slot_x"))
        // Named slots map to fixed layout and view ids, whatever the remote strings hold.
        val home = AdLoader.getConfig("slot_home_native")
        assertEquals(R.layout.home_native_ad_dark, home.layoutId)
        assertEquals(R.id.cover_layout, home.mediaGroupId)
        assertEquals(R.layout.nativead_layout, AdLoader.getConfig("slot_downloads_native").layoutId)
    }

    @Test
    fun chosenLanguageIsAppliedWhenTheAppAttaches() {
        // attachBaseContext is protected on ContextWrapper, so it is made accessible and called
        // through reflection.
        val attach = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
        // The index is stored before the new application object attaches, because the locale is
        // chosen while it attaches.
        AppUtils.settingsFor(app).setLanguageIndex(2)
        val chosen = BrowserApp()
        attach.invoke(chosen, app.baseContext)
        assertEquals(DownloadConfig.LANGUAGES[2], chosen.resources.configuration.locales[0])
        // Index 0 means no chosen language, so the device default from AppUtils.defaultLocale() is
        // expected.
        AppUtils.settingsFor(app).setLanguageIndex(0)
        val device = BrowserApp()
        attach.invoke(device, app.baseContext)
        assertEquals(AppUtils.defaultLocale(), device.resources.configuration.locales[0])
    }
}
