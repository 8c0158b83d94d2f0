/*
 * Robolectric tests for the browser screen, MainActivity. Each test builds the activity through
 * one shared controller, which the resume and newIntent steps then drive. AppPreferences is built
 * on the same application, so values the tests write (dialog time, download count, install and
 * first-open times, launch count, flags) are the ones the activity reads when it decides whether
 * to show prompts, red icons and the guide. Dialogs are read back with ShadowDialog, and outgoing
 * intents with the activity shadow.
 */
package polaris.downloader.browser.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import polaris.downloader.MainActivity
import polaris.downloader.instagram.settings.activity.NewSettingsActivity
import preferences.AppPreferences
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/** The browser screen's menu, its prompts on resume, its intents and the way out. */
@RunWith(RobolectricTestRunner::class)
class BrowserMenuTest {
    /**
     * The same application object the activity runs in, so both read and write one preference
     * store.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)
    /**
     * Set by start() and reused by resume() and by the newIntent calls inside tests, so start()
     * must be called first.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun quiet() {
        // No prompt is due unless a test makes it so.
        prefs.setLastDialogTime(System.currentTimeMillis())
    }

    private fun start(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Idling runs work the activity posts while it sets up, such as the prompt check on
        // resume.
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The most recent dialog created in this test, which may be one that is already dismissed.
     */
    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * The last URL loaded into the current tab's WebView, as recorded by its shadow.
     */
    private fun loaded(activity: MainActivity) = shadowOf(activity.tabsManager.currentTab()!!.webView).lastLoadedUrl

    /**
     * Each menu item leads to its own screen, store search, invite dialog, guide or new tab.
     */
    @Test
    fun menuItemsReachTheirScreensDialogsAndIntents() {
        val activity = start()
        val shadow = shadowOf(activity)

        shadow.clickMenuItem(R.id.setting)
        assertEquals(NewSettingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        // This item opens the store app with a publisher search.
        shadow.clickMenuItem(R.id.family)
        val store = shadow.nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.startsWith("market://search?q=pub:"))

        // The invite item first asks in a dialog; only its positive button sends the chooser
        // intent.
        shadow.clickMenuItem(R.id.invert_item)
        val invite = latest() as AlertDialog
        assertTrue(invite.isShowing)
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)

        // The browser button hides the guide first, so the "how" item is seen making it visible
        // again.
        activity.findViewById<View>(R.id.browser).performClick()
        shadow.clickMenuItem(R.id.how)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.steps).visibility)

        // With one tab open, "follow" makes two and the new tab, index 1, becomes current.
        val tabs = activity.tabsManager.tabCount()
        shadow.clickMenuItem(R.id.follow)
        assertEquals(tabs + 1, activity.tabsManager.tabCount())
        assertTrue(loaded(activity)!!.startsWith("https://m.facebook.com/S"))
        assertEquals(activity.tabsManager.indexOfTab(activity.tabsManager.currentTab()), tabs)
    }

    /**
     * Logging out only happens after the positive answer; the negative answer leaves cookies in
     * place.
     */
    @Test
    fun logoutAsksThenClearsCookiesAndLoadsTheLogoutPage() {
        val activity = start()
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://m.facebook.com/", "c_user=1")
        // Switched on here so the test can see the logout turn it off.
        prefs.setAutoDownload(true)

        shadowOf(activity).clickMenuItem(R.id.exit)
        val confirm = latest() as AlertDialog
        assertEquals(app.getString(R.string.logou), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(cookies.hasCookies())

        shadowOf(activity).clickMenuItem(R.id.exit)
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(cookies.hasCookies())
        assertTrue(loaded(activity)!!.startsWith("https://m.facebook.com/?stype=lo&jlou="))
        assertFalse(prefs.isAutoDownload())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)
    }

    /**
     * Pausing then resuming reruns the activity's on-resume prompt check with the current
     * preferences.
     */
    private fun resume() {
        controller.pause().resume()
        idle()
    }

    /**
     * The rate prompt is a framework AlertDialog with its own reason text view; anything else, or
     * a dialog no longer showing, gives null.
     */
    private fun rateReason(): String? =
        (latest() as? android.app.AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.update_reason)?.text?.toString()

    /**
     * Prompts follow the preference values, one at a time, spaced by dialog time.
     */
    @Test
    fun ratePromptShowsWhenItsRuleHoldsAndNotOtherwise() {
        // The first successful download: once, and not within a day of another prompt.
        prefs.setHasDownloaded(true)
        // The last dialog time is now, set in quiet(), so even a first download shows nothing yet.
        start()
        assertNull(latest())

        // Time 0 puts the last prompt far in the past, so the success prompt is due on the next
        // resume.
        prefs.setLastDialogTime(0L)
        resume()
        assertEquals(app.getString(R.string.success_download), rateReason())
        // The flag is set so the success prompt is shown only once.
        assertTrue(prefs.isSuccessRateShown())
        latest()!!.dismiss()

        // Nine downloads and three days: the invite first, the rate prompt on a later day.
        prefs.setDownloadCount(9)
        // An install four days back together with nine downloads is enough for the invite.
        prefs.setInstallTime(System.currentTimeMillis() - 4 * DAY)
        prefs.setLastDialogTime(0L)
        resume()
        assertEquals(app.getString(R.string.invite_friend_content),
            (latest() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(prefs.isInviteShown())
        latest()!!.dismiss()
        // Nothing new shows: the latest dialog is still the dismissed invite.
        resume()
        assertFalse(latest()!!.isShowing)

        // Moving the last prompt two days back makes the rate prompt due again.
        prefs.setLastDialogTime(System.currentTimeMillis() - 2 * DAY)
        resume()
        assertEquals(app.getString(R.string.beg_slogon), rateReason())
        assertTrue(prefs.isRateShown())
    }

    /**
     * The jump extra on a new intent silences that resume's prompts; a later plain intent lets
     * them show.
     */
    @Test
    fun jumpWithoutTimelineMutesThePrompts() {
        start()
        prefs.setHasDownloaded(true)
        prefs.setLastDialogTime(0L)
        // newIntent replaces the activity's intent, so the next resume reads the new extras.
        controller.newIntent(Intent().putExtra("jump_without_timeline", true))
        resume()
        assertNull(latest())

        controller.newIntent(Intent())
        resume()
        assertEquals(app.getString(R.string.success_download), rateReason())
    }

    /**
     * Drawables are compared by the resource id they were created from, as the shadow records it.
     */
    private fun sameIcon(drawable: android.graphics.drawable.Drawable?, id: Int) =
        shadowOf(drawable).createdFromResId == id

    /**
     * A launch count of 12 with a first open five days back turns on the red overflow dot and the
     * red menu icons.
     */
    @Test
    fun redDotAndRemoveAdIconsFollowTheLaunchCountAndDays() {
        prefs.setLaunchCount(12)
        prefs.setFirstOpenTime(System.currentTimeMillis() - 5 * DAY)
        val activity = start()
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertTrue(sameIcon(toolbar.overflowIcon, R.drawable.ic_more_redpoint_24dp))

        // The menu icons are updated by work delayed on the main looper, so its clock is advanced
        // one second first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(sameIcon(activity.removeAdMenuItem!!.icon, R.drawable.ic_remove_ad_back_red_24dp))
        assertTrue(sameIcon(activity.familyMenuItem!!.icon, R.drawable.ic_widgets_red_24dp))
        // Both reminders are marked as shown, so they are shown only once.
        assertTrue(prefs.isFirstAdReminderShown() && prefs.isMenuHintShown())

        // The red dot is shown once: the next resume has the plain overflow icon again.
        resume()
        assertTrue(sameIcon(toolbar.overflowIcon, R.drawable.ic_more_vert_white_24dp))
    }

    /**
     * Ad-free users lose only the remove-ad item; the family item stays.
     */
    @Test
    fun anAdFreeUserHasNoRemoveAdItems() {
        // Set before start so the menu is built with the purchase already known.
        prefs.setAdFreePurchased(true)
        val activity = start()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(activity.removeAdMenuItem!!.isVisible)
        assertTrue(activity.familyMenuItem!!.isVisible)
    }

    /**
     * The "url" extra is routed by its form, whether it arrives at creation or through a later new
     * intent.
     */
    @Test
    fun urlExtraOpensTheStoreInstagramAJumpOrAView() {
        val activity = start(Intent().putExtra("url", "market://details?id=some.app"))
        val shadow = shadowOf(activity)
        assertEquals("com.android.vending", shadow.nextStartedActivity.`package`)

        // Instagram links go to that app with the query cut off: "?ig=1" is dropped from the data.
        controller.newIntent(Intent().putExtra("url", "https://www.instagram.com/p/x?ig=1"))
        val instagram = shadow.nextStartedActivity
        assertEquals("com.instagram.android", instagram.component!!.packageName)
        assertEquals("https://www.instagram.com/p/x", instagram.dataString)

        controller.newIntent(Intent().putExtra("url", "app.jump.action.setting"))
        assertEquals(NewSettingsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Other "app.jump.action." values are sent as an action limited to this app's own package.
        controller.newIntent(Intent().putExtra("url", "app.jump.action.files"))
        val jump = shadow.nextStartedActivity
        assertEquals("app.jump.action.files", jump.action)
        assertEquals(app.packageName, jump.`package`)

        // Plain web links leave the app as an ACTION_VIEW on that URL.
        controller.newIntent(Intent().putExtra("url", "https://example.org/news"))
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/news", view.dataString)
    }

    /**
     * The "guide" extra brings the guide back and hides the ad container; the "logout" extra opens
     * the logout question.
     */
    @Test
    fun guideAndLogoutIntentsShowTheGuideAndAskToLogOut() {
        val activity = start()
        // The browser button hides the guide first so its return is visible.
        activity.findViewById<View>(R.id.browser).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)

        controller.newIntent(Intent().putExtra("guide", true))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.steps).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_container).visibility)

        controller.newIntent(Intent().putExtra("logout", true))
        val confirm = latest() as AlertDialog
        assertEquals(app.getString(R.string.logou), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Back works in order: it closes the guide, then walks page history, then shows the guide, and
     * only then finishes.
     */
    @Test
    fun backClosesTheGuideThenWalksThePageHistoryThenShowsTheGuideThenExits() {
        val activity = start()
        val page = shadowOf(activity.tabsManager.currentTab()!!.webView)
        val guide = activity.findViewById<View>(R.id.guide)
        page.setCanGoBack(true)
        shadowOf(activity).clickMenuItem(R.id.how)
        // With the guide showing, back only hides it and does not touch page history.
        activity.onBackPressed()
        assertEquals(View.GONE, guide.visibility)
        assertEquals(0, page.goBackInvocations)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)

        page.setCanGoBack(false)
        // With no history left, back brings the guide back instead of leaving.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, guide.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * After a download, if the link tab was never used, the first back from browsing offers the
     * URL guide and the second back shows the guide.
     */
    @Test
    fun backOffersTheUrlGuideOnceWhenDueAndItsTryOpensTheLinkTab() {
        prefs.setHasDownloaded(true)
        val activity = start()
        // Browsing from the guide finishes it; the link tab has never been used.
        activity.findViewById<View>(R.id.browser).performClick()
        activity.onBackPressed()
        val dialog = latest() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)
        // The dialog's action button opens the files screen on tab 0, the link tab, and dismisses
        // itself.
        dialog.findViewById<View>(R.id.bt_action).performClick()
        val files = shadowOf(activity).nextStartedActivity
        assertEquals(FilesActivity::class.java.name, files.component!!.className)
        assertEquals(0, files.getIntExtra("TAB_INDEX", -1))
        assertFalse(dialog.isShowing)

        // The dialog is offered only once, so this back goes straight to the guide.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
    }

    /**
     * With no exit ad loaded, the exit button finishes the activity at once.
     */
    @Test
    fun exitButtonLeavesWhenNoAdIsAtHand() {
        val activity = start()
        activity.findViewById<View>(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
    }

    private companion object {
        /**
         * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
         */
        const val DAY = 24L * 60 * 60 * 1000
    }
}
