/*
 * Robolectric tests of FilesActivity, which shows either the link-download fragment or the list
 * fragment. The "TAB_INDEX" extra picks the fragment at creation and on a new intent; with no
 * extra the link fragment shows. The tests also check that back finishes when no exit ad is
 * loaded, and that the "how" menu item reopens the browser screen's guide.
 */
package polaris.downloader.browser.activity

import android.content.Intent
import android.os.Looper
import linkdownload.LinkDownloadFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import polaris.downloader.MainActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    /**
     * Built through setup, so the activity is resumed and its fragments are added before the test
     * reads them.
     */
    private fun open(intent: Intent): ActivityController<FilesActivity> =
        Robolectric.buildActivity(FilesActivity::class.java, intent).setup()

    /** The fragment that shows, as "list" or "link". */
    private fun shown(activity: FilesActivity): String {
        // Idling first lets pending fragment transactions finish, so the visibility read is final.
        shadowOf(Looper.getMainLooper()).idle()
        val visible = activity.supportFragmentManager.fragments.filter { !it.isHidden }
        // Exactly one fragment may be visible; the others are hidden.
        assertEquals(1, visible.size)
        return if (visible[0] is LinkDownloadFragment) "link" else "list"
    }

    @Test
    fun tabIndexPicksTheTab() {
        // TAB_INDEX 1 shows the list; with no extra the link fragment shows.
        assertEquals("list", shown(open(Intent().putExtra("TAB_INDEX", 1)).get()))
        assertEquals("link", shown(open(Intent()).get()))
    }

    @Test
    fun newIntentSwitchesTabOnlyWhenItNamesOne() {
        val controller = open(Intent())
        // A new intent without TAB_INDEX keeps the tab that is showing.
        controller.newIntent(Intent())
        assertEquals("link", shown(controller.get()))
        controller.newIntent(Intent().putExtra("TAB_INDEX", 1))
        assertEquals("list", shown(controller.get()))
    }

    @Test
    fun backWithoutAnExitAdLeaves() {
        val activity = open(Intent().putExtra("TAB_INDEX", 1)).get()
        // With no exit ad loaded, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuHowToOpensTheGuideAndLeaves() {
        val activity = open(Intent()).get()
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.how))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The browser screen is asked to show its guide, and this screen finishes.
        assertTrue(started.getBooleanExtra("guide", false))
        assertTrue(activity.isFinishing)
    }
}
