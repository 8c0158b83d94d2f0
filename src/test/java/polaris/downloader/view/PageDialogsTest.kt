/*
 * Runs the browser screen under Robolectric and calls the tab's web client callbacks directly, as
 * the WebView would, then reads the dialogs they show and the state they set on the tab. Handlers
 * passed to the client record what they received in the shared answers list, so the order of
 * answers is checked along with their values. Callbacks and clicks may post their work, so each
 * one is followed by running the main looper before the latest dialog is read.
 */
package polaris.downloader.view

import android.content.DialogInterface
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import polaris.downloader.MainActivity
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.dialog.DialogUtils
import preferences.AppPreferences
import security.SslState
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/** The dialogs and state that a page brings up through the tab's web client on the browser screen. */
@RunWith(RobolectricTestRunner::class)
class PageDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var tab: BrowserTab
    private lateinit var webView: WebView
    private lateinit var client: FBWebClient
    /**
     * Filled by the handler objects below, in call order; it starts empty for each test because
     * JUnit makes a new instance per test.
     */
    private val answers = mutableListOf<String>()

    @Before
    fun openBrowser() {
        // No rate or invite prompt on this start.
        AppPreferences(app).setLastDialogTime(System.currentTimeMillis())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks the start posted, so the current tab exists when it is read next.
        idle()
        tab = activity.tabsManager.currentTab()!!
        webView = tab.webView
        // The tab installs its own client on the WebView; the shadow hands it back so the tests
        // can call its callbacks.
        client = shadowOf(webView).webViewClient as FBWebClient
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null when no dialog has been shown yet.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    /**
     * Records the answer instead of acting on a connection, so the list shows what the warning
     * decided.
     */
    private val sslHandler = object : SslErrorHandler() {
        override fun proceed() { answers.add("proceed") }
        override fun cancel() { answers.add("cancel") }
    }

    private fun sslError(url: String) {
        // The page is loaded first, so the error belongs to the address the tab is on.
        webView.loadUrl(url)
        // The certificate fields are placeholders; SSL_UNTRUSTED is what picks the untrusted
        // message checked below.
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), url)
        client.onReceivedSslError(webView, sslHandler, error)
        idle()
    }

    @Test
    fun sslWarningRemembersAChoiceOnlyWhenAsked() {
        sslError("https://127.0.0.1/a")
        val warning = latest()!!
        assertTrue(warning.findViewById<TextView>(android.R.id.message)!!.text
            .contains(app.getString(R.string.message_certificate_untrusted)))
        assertTrue(tab.sslState is SslState.Error)
        warning.findViewById<CheckBox>(R.id.checkBoxDontAskAgain)!!.isChecked = true
        click(warning, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("proceed"), answers)

        sslError("https://127.0.0.1/a")
        // No new dialog appears, and the remembered choice answers at once, adding the second
        // proceed.
        assertSame(warning, latest())
        assertEquals(listOf("proceed", "proceed"), answers)

        // Without the box ticked, the answer is not kept.
        sslError("https://127.0.0.1/b")
        click(latest()!!, DialogInterface.BUTTON_NEGATIVE)
        // The same address again shows the warning, and the list keeps three entries because
        // nothing answered it; the choice kept for /a did not carry over to /b on the same host.
        sslError("https://127.0.0.1/b")
        assertTrue(latest()!!.isShowing)
        assertEquals(listOf("proceed", "proceed", "cancel"), answers)
    }

    @Test
    fun httpAuthDialogSignsInWithTheTrimmedFieldsAndCancelsWhenDismissed() {
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers.add("$username:$password") }
            override fun cancel() { answers.add("cancel") }
        }
        // The realm fills the label format, and the values typed below show that both fields are
        // trimmed: " ann " becomes ann and "secret " becomes secret.
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "Members")
        val dialog = latest()!!
        assertEquals(app.getString(R.string.label_realm, "Members"),
            dialog.findViewById<TextView>(R.id.auth_request_realm_textview)!!.text.toString())
        dialog.findViewById<EditText>(R.id.auth_request_username_edittext)!!.setText(" ann ")
        dialog.findViewById<EditText>(R.id.auth_request_password_edittext)!!.setText("secret ")
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("ann:secret"), answers)

        // Dismissed without a button, the request is cancelled.
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "Members")
        // cancel() dismisses the dialog without any of its buttons.
        latest()!!.cancel()
        idle()
        assertEquals(listOf("ann:secret", "cancel"), answers)
    }

    @Test
    fun finishedPageHandsTappedVideosToTheTwoArgumentBridge() {
        // On a finished page the client runs a script through loadUrl, which the shadow keeps as
        // the last loaded address.
        client.onPageFinished(webView, "https://m.facebook.com/")
        // Captures the argument list of the bridge call in that script; the pattern ends in a
        // quote because the script holds the call inside a quoted string.
        val call = Regex("FBDownloader\\.closeWebView\\((.*?)\\);'").find(shadowOf(webView).lastLoadedUrl)!!
        // Reflection finds the methods a page can call as closeWebView; single() fails if there is
        // none or if it is overloaded, and its parameter count must equal the number of jsonData
        // lookups in the call.
        val bridged = FBWebClient::class.java.methods
            .filter { it.name == "closeWebView" && it.isAnnotationPresent(JavascriptInterface::class.java) }
        // The tap handler passes the video's source and id, as many arguments as the bridge takes.
        assertEquals(bridged.single().parameterCount, Regex("jsonData\\[").findAll(call.groupValues[1]).count())
        // The video's id must be one of the values passed.
        assertTrue(call.groupValues[1].contains("jsonData['videoID']"))
    }

    @Test
    fun formResubmissionAsksBeforeSendingAgain() {
        // Both messages target one handler on the main looper; what 1 marks the resend message and
        // 0 the other, so each delivery records which one was sent.
        val handler = Handler(Looper.getMainLooper()) { answers.add(if (it.what == 1) "resend" else "keep"); true }
        // The do-not-resend message goes first and the resend message second, the order
        // WebViewClient uses.
        client.onFormResubmission(webView, Message.obtain(handler, 0), Message.obtain(handler, 1))
        // Positive sends the resend message and negative the other one; click runs the looper so
        // the message is delivered.
        click(latest()!!, DialogInterface.BUTTON_POSITIVE)
        client.onFormResubmission(webView, Message.obtain(handler, 0), Message.obtain(handler, 1))
        click(latest()!!, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("resend", "keep"), answers)
    }

    @Test
    fun pageStartAndEndSetTheSecurityLoginAndTitleState() {
        // A plain http address leaves no security state.
        client.onPageStarted(webView, "http://127.0.0.1/", null)
        assertEquals(SslState.None, tab.sslState)
        // An https address sets Valid, and this login path also marks the user as logged in in the
        // saved preferences.
        client.onPageStarted(webView, "https://m.facebook.com/login/save-device/?x=1", null)
        assertEquals(SslState.Valid, tab.sslState)
        assertTrue(AppPreferences(app).isLoggedIn())
        client.onPageFinished(webView, "https://m.facebook.com/")
        // When the page finishes, the tab takes its title from the WebView.
        assertEquals(webView.title, tab.titleInfo.title)
    }

    @Test
    fun zoomReflowsThePageOnlyWhenAutoScaleIsOn() {
        client.onScaleChanged(webView, 1f, 2f)
        // 200 ms of looper time lets any delayed reflow run; with auto scale not yet set, no
        // script is evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // The flag is written straight into the preferences file, with commit so it is stored
        // before the next callback reads it.
        app.getSharedPreferences(AppPreferences.FILE_NAME, 0).edit().putBoolean("auto_scale", true).commit()
        client.onScaleChanged(webView, 1f, 2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // With the flag on, the reflow script sets the page width to the window's inner width.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("style.width = window.innerWidth"))
    }

    @Test
    fun choiceDialogShowsTitleAndItemsAndReportsTheTicksOnce() {
        val reports = mutableListOf<List<Boolean>>()
        DialogHelper.showMultiChoiceDialog(activity, "Clean up", null, arrayOf("Delete the file", "Forget the link"), "Yes", "No",
            object : DialogHelper.DialogCallback() {
                override fun onMultiChoice(which: Int, selectedItems: BooleanArray) { reports.add(selectedItems.toList()) }
            })
        val dialog = latest()!!
        assertEquals("Clean up", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 1, 1)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        // One report, made at the positive click, holds both ticks as false and true; the item tap
        // itself added none.
        assertEquals(listOf(listOf(false, true)), reports)
    }

    @Test
    fun alertDialogFillsTheMessageWithItsParameters() {
        // The format argument fills the realm message, and the empty listeners make the buttons do
        // nothing.
        DialogUtils.showAlertDialog(activity, R.string.label_realm, arrayOf("Members"), R.string.action_yes, R.string.action_no, { _, _ -> }, { _, _ -> }, {})
        assertEquals(app.getString(R.string.label_realm, "Members"),
            latest()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
