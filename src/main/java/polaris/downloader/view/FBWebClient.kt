/*
 * Drives a WebView tab on Facebook pages: it finds videos and images the user can save, and
 * handles page lifecycle, HTTP auth and certificate prompts. Video URLs reach addDetectedVideo in
 * two ways. onLoadResource spots .mp4 resource loads directly, and injected scripts rewrite inline
 * video elements so that a tap calls closeWebView through the JavaScript bridge. The touchImage
 * bridge methods share currentImageUrl as a long-press timer: a start records the image URL, and a
 * move or end within 500 ms clears it before the dialog fires. Page starts and SSL errors update
 * sslState and push it to subscribers of sslStateObservable, while progress, title and URL go to
 * the activity's UIController.
 */
package polaris.downloader.view

import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import io.reactivex.internal.operators.observable.ObservableHide
import io.reactivex.subjects.PublishSubject

import java.net.URL
import java.util.regex.Pattern

import javax.inject.Inject

import org.json.JSONObject

import ads.allowlist.AllowListRepository

import analytics.Analytics

import app.util.readAssetText

import app.utils.DownloadFileNamer
import app.utils.ProxyUtils

import browser.UIController

import logging.Logger

import polaris.downloader.BrowserApp
import polaris.downloader.adblock.AdBlocker
import polaris.downloader.dialog.DialogUtils
import polaris.downloader.ssl.SslWarningPreferences

import preferences.AppPreferences

import io.reactivex.Observable
import io.reactivex.Scheduler

import security.SslState

import network.FileSizeRequest
import video.VideoInfo

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class FBWebClient(private val activity: Activity, private val tab: BrowserTab) : WebViewClient() {

    /**
     * Set while a rescale script is queued or running, so onScaleChanged ignores further scale
     * events until the script's callback clears it.
     */
    @Volatile
    private var scalePending: Boolean = false
    /**
     * Scale last applied by the rescale script. It starts at 0, which makes percent / currentScale
     * infinite, so for a positive new scale the first scale change always passes the 2.5
     * threshold.
     */
    private var currentScale: Float = 0f
    /**
     * Image URL waiting for a long-press dialog. Move or end bridge calls clear it, and the
     * delayed check in touchImageStart shows the dialog only if it is still non-empty.
     */
    var currentImageUrl: String? = ""
    /**
     * Script URLs read from the js.json asset by initJS and loaded into the page on every resource
     * load.
     */
    var fbImgEventFirst: String? = null
    var fbImgEventSecond: String? = null
    var fbImgEventThird: String? = null


    /**
     * Filled by injectWebClient in init; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject internal lateinit var userPreferences: AppPreferences
    @Inject internal lateinit var sslWarningPreferences: SslWarningPreferences
    @Inject internal lateinit var whitelistModel: AllowListRepository
    @Inject internal lateinit var proxyUtils: ProxyUtils
    @Inject internal lateinit var logger: Logger
    @Inject
    lateinit var mainScheduler: Scheduler
    @Inject
    lateinit var networkScheduler: Scheduler

    /**
     * Chosen from the ad-block preference at construction and rebuilt by updatePreferences.
     */
    private var adBlocker: AdBlocker

    /**
     * Latest certificate state of the current page; only this class changes it, and each change is
     * paired with an emission on sslStateSubject.
     */
    var sslState: SslState = SslState.None
        private set
    private val sslStateSubject: PublishSubject<SslState> = PublishSubject.create()

    /**
     * The activity must implement UIController; otherwise this cast throws ClassCastException at
     * construction.
     */
    private val tabCallbacks: UIController = activity as UIController

    init {
        // Injection must run before createAdBlocker, which reads the injected userPreferences.
        BrowserApp.getAppComponent()?.injectWebClient(this)
        adBlocker = createAdBlocker()
    }

    /**
     * Records a found video on the tab and notifies the sniff listener. Detections more than 2000
     * ms apart start a new list. With the last add at 10,000 ms and now 12,500 ms, the gap is
     * 2,500, so the old list is cleared first; a second video at 12,900 ms is then appended beside
     * it.
     */
    private fun addDetectedVideo(url: String, contentType: String?, length: Int, title: String, videoId: String) {
        val video = VideoInfo()
        video.setUrl(url)
        video.setMimeType(contentType)
        video.setSize(length)
        video.setTitle(title)
        val currentTime = System.currentTimeMillis()
        if (currentTime - tab.getLastAddTime() > 2000) {
            tab.getVideoList().clear()
        }
        tab.setLastAddTime(currentTime)
        tab.getVideoList().add(video)
        if (tab.videoSniffListener != null && tab.webView != null) {
            // Posting moves the listener call onto the WebView's UI thread, since bridge methods
            // such as closeWebView run on a background thread.
            tab.webView!!.post(object : Runnable {
                override fun run() {
                    tab.videoSniffListener?.onVideoSniffed(true, url, videoId)
                }
            })
        }
    }

    /**
     * Both blockers come from the app component, which must already exist here because it is
     * dereferenced with !!.
     */
    private fun createAdBlocker(): AdBlocker {
        return if (userPreferences.useAdBlockFilter()) BrowserApp.getAppComponent()!!.getHostsAdBlocker() else BrowserApp.getAppComponent()!!.getNoOpAdBlocker()
    }

    /**
     * Called by page script when a rewritten inline video element is tapped. The MIME type is
     * guessed from the URL's extension, and the size is left at 0.
     */
    @JavascriptInterface
    fun closeWebView(videoUrl: String, videoId: String) {
        Log.e("FBWebClient", "close webview: " + videoUrl)
        val ext = MimeTypeMap.getFileExtensionFromUrl(videoUrl)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        addDetectedVideo(videoUrl, type, 0, DownloadFileNamer.generateFileName(videoUrl, null, type, true), videoId)
    }

    @JavascriptInterface
    fun touchImageStartDetail(imageUrl: String) {
        touchImageStart(imageUrl, 1)
    }

    @JavascriptInterface
    fun touchImageStart(style: String) {
        touchImageStart(style, 2)
    }

    fun touchImageStart(styleOrUrl: String, showWay: Int) {

        currentImageUrl = ""

        var url = styleOrUrl
        if (styleOrUrl.contains("\\3a ")) {
            url = url.replace("\\3a ", ":")
        }

        if (styleOrUrl.contains("\\3d ")) {
            url = url.replace("\\3d ", "=")
        }

        if (styleOrUrl.contains("\\26 ")) {
            url = url.replace("\\26 ", "&")
        }

        val pattern = Pattern.compile("background-image: url\\('(.*?)'\\);background-repeat")
        val matcher = pattern.matcher(url)
        if (matcher.find()) {
            url = matcher.group(1)
        }
        currentImageUrl = url

        // After 500 ms the dialog opens only if no move or end call has cleared currentImageUrl in
        // the meantime. showWay is 1 when called from touchImageStartDetail and 2 from the style
        // form.
        tab.webView?.postDelayed({
            if (TextUtils.isEmpty(currentImageUrl)) {
                return@postDelayed
            }
            tab.showImageDialog(currentImageUrl, showWay);
        }, 500)
    }

    /**
     * Any move or end call, with one argument or two, cancels a pending image dialog.
     */
    @JavascriptInterface
    fun touchImageMove(str: String, str2: String) {
        currentImageUrl = ""
    }

    @JavascriptInterface
    fun touchImageEnd(str: String, str2: String) {
        currentImageUrl = ""
    }

    @JavascriptInterface
    fun touchImageMove(value: String?) {
        currentImageUrl = ""
    }

    @JavascriptInterface
    fun touchImageEnd(value: String?) {
        currentImageUrl = ""

    }

    /**
     * Call after the ad-block preference changes so the blocker matches it.
     */
    fun updatePreferences() {
        adBlocker = createAdBlocker()
    }

    /**
     * Reads the three scripts only once, since a non-empty fbImgEventFirst means they are loaded.
     * optString returns an empty string for a missing key, so in that case the asset is read again
     * on the next call.
     */
    fun initJS() {
        if (!TextUtils.isEmpty(fbImgEventFirst)) {
            return
        }
        val input = activity.readAssetText("js.json")
        val jsonObject = JSONObject(input)
        fbImgEventFirst = jsonObject.optString("fbImgEventFirst")
        fbImgEventSecond = jsonObject.optString("fbImgEventSecond")
        fbImgEventThird = jsonObject.optString("fbImgEventThird")
    }

    /**
     * Each dialog choice sends exactly one message: cancel and No send dontResend, and Yes sends
     * resend, so the WebView gets an answer for every choice.
     */
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
        val alert = AlertDialog.Builder(activity)
        alert.setTitle(activity.getString(R.string.title_form_resubmission))
                .setMessage(activity.getString(R.string.message_form_resubmission))
                .setCancelable(true)
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialogInterface: DialogInterface) {
                        dontResend.sendToTarget()
                    }
                })
                .setPositiveButton(activity.getString(R.string.action_yes), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        resend.sendToTarget()
                    }
                })
                .setNegativeButton(activity.getString(R.string.action_no), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dontResend.sendToTarget()
                    }
                })
        val dialog = alert.show()
        DialogUtils.setDialogWidth(alert.context, dialog)
    }

    @TargetApi(21)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    @TargetApi(21)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val ext = MimeTypeMap.getFileExtensionFromUrl(request.url.toString())
        FileSizeRequest.videoExtensions.contains(ext.lowercase())
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Runs for each resource the page loads, so detection and script injection repeat many times
     * per page.
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        try {
            // URL throws for a null or malformed address. The catch then skips detection, but the
            // injection below still runs.
            val webUrl = URL(url)
            // Only paths ending in .mp4 or .mp4/ count, and a query string does not block a match:
            // /v/clip.mp4?tag=1 has the path /v/clip.mp4.
            if (webUrl.path.endsWith(".mp4") || webUrl.path.endsWith(".mp4/")) {
                val ext = MimeTypeMap.getFileExtensionFromUrl(url)
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                val filename = DownloadFileNamer.generateFileName(url, null, type, true)
                addDetectedVideo(url!!, type, 0, filename, "")
            }
        } catch (e: Exception) {
            // Resources that are not valid URLs are skipped for video detection
        }
        // initJS must come before the three loads below, which dereference the script fields with
        // !!.
        initJS()
        // Defines and runs prepareVideo. Each div whose data-sigil contains inlineVideo loses that
        // sigil, so later passes skip it. It then gets an onClick that calls
        // FBDownloader.closeWebView with the src and videoID from its data-store JSON.
        view!!.loadUrl("javascript:" +
                "(window.prepareVideo = function prepareVideo() { " +
                "var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){" +
                "var sigil = el[i].dataset.sigil;" +
                "if(sigil.indexOf('inlineVideo') > -1){" +
                "delete el[i].dataset.sigil;" +
                "console.log(i);" +
                "var jsonData = JSON.parse(el[i].dataset.store);" +
                "el[i].setAttribute('onClick', 'FBDownloader.closeWebView(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');" +
                "}" +
                "}})()")

        // Also runs prepareVideo when the window load event fires, catching elements present by
        // then.
        view.loadUrl("javascript:(function() {" +
                " window.onload=prepareVideo;" +
                "})()")
        view.loadUrl(fbImgEventFirst!!)
        view.loadUrl(fbImgEventSecond!!)
        view.loadUrl(fbImgEventThird!!)
    }

    /**
     * Repeats the inline-video rewrite once loading ends. It then sets the tab title, using the
     * untitled string for a null or empty title, and reports 100 percent progress.
     */
    override fun onPageFinished(view: WebView, url: String) {
        view.loadUrl("javascript:(" +
                "function() { " +
                "var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){" +
                "var sigil = el[i].dataset.sigil;" +
                "if(sigil.indexOf('inlineVideo') > -1){" +
                "delete el[i].dataset.sigil;" +
                "var jsonData = JSON.parse(el[i].dataset.store);" +
                "el[i].setAttribute('onClick', 'FBDownloader.closeWebView(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');" +
                "}" +
                "}})()")

        if (view.title == null || view.title!!.length == 0) {
            tab.titleInfo.setTitle(activity.getString(R.string.untitled))
        } else {
            tab.titleInfo.setTitle(view.title)
        }
        tabCallbacks.updateProgress(100)
        tabCallbacks.refreshTab(tab)
    }

    /**
     * A URL containing the save-device login page, seen while not logged in, counts as a
     * successful sign-in and is saved in preferences.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Analytics.getInstance().logEvent("webpage_show")
        if (!userPreferences.isLoggedIn()) {
            if (url.contains("https://m.facebook.com/login/save-device/")) {
                Analytics.getInstance().logEvent("login_success")
                userPreferences.setLoginSaved(true)
            }
        }
        tabCallbacks.updateProgress(0)
        // Each new page resets the SSL state to Valid for https and None otherwise; a later
        // onReceivedSslError for this load replaces it with Error.
        val state: SslState = if (URLUtil.isHttpsUrl(url)) SslState.Valid else SslState.None
        sslStateSubject.onNext(state)
        this.sslState = state
        tabCallbacks.hideNetworkError()
        // The address bar and action bar follow only the visible tab.
        if (tab.isShown) {
            tabCallbacks.updateUrl(url, true)
            tabCallbacks.showActionBar()
        }
        tabCallbacks.refreshTab(tab)
        Analytics.getInstance().logEvent("home_web_show", null)
    }

    /**
     * The error view shown here stays until the next onPageStarted hides it.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        tabCallbacks.showNetworkError()
    }

    /**
     * Asks for credentials in a dialog. Both fields are trimmed before proceed, and cancel or
     * dismissal calls handler.cancel so the request is answered.
     */
    override fun onReceivedHttpAuthRequest(view: WebView,
                                           handler: HttpAuthHandler,
                                           host: String,
                                           realm: String) {

        val alert = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_auth_request, null)
        val realmView = view.findViewById<TextView>(R.id.auth_request_realm_textview)
        val usernameEt = view.findViewById<EditText>(R.id.auth_request_username_edittext)
        val passwordEt = view.findViewById<EditText>(R.id.auth_request_password_edittext)
        realmView.text = activity.getString(R.string.label_realm, realm)
        alert.setView(view)
        alert.setTitle(R.string.title_sign_in).setCancelable(true)
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialogInterface: DialogInterface) {
                        handler.cancel()
                    }
                })
                .setPositiveButton(R.string.title_sign_in, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, whichButton: Int) {

                        val username = usernameEt.text.toString()
                        val password = passwordEt.text.toString()
                        handler.proceed(username.trim(), password.trim())
                        logger.log(TAG, "Attempting HTTP Authentication")
                    }
                })
                .setNegativeButton(R.string.action_cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, whichButton: Int) {
                        handler.cancel()
                    }
                })
        val dialog = alert.show()
        DialogUtils.setDialogWidth(alert.context, dialog)
    }

    /**
     * Publishes the Error state before deciding, so observers see it even when a stored choice
     * handles the error silently. A stored PROCEED or CANCEL for the page URL answers at once;
     * otherwise a dialog lists each flagged problem.
     */
    override fun onReceivedSslError(webView: WebView, handler: SslErrorHandler, error: SslError) {
        val errorState = SslState.Error(error)
        sslStateSubject.onNext(errorState)
        this.sslState = errorState
        if (webView.url == null)
            return

        when (sslWarningPreferences.getBehavior(webView.url)) {
            SslWarningPreferences.Behavior.PROCEED -> {
                handler.proceed()
                return
            }
            SslWarningPreferences.Behavior.CANCEL -> {
                handler.cancel()
                return
            }
            else -> {

            }
        }

        // Adds one line per set flag. An expired and untrusted certificate gives " - <expired
        // text>\n - <untrusted text>\n" inside the insecure-connection message.
        val errorCodeMessageCodes = ArrayList<Int>(1)
        if (error.hasError(SslError.SSL_DATE_INVALID))
            errorCodeMessageCodes.add(R.string.message_certificate_date_invalid)
        if (error.hasError(SslError.SSL_EXPIRED))
            errorCodeMessageCodes.add(R.string.message_certificate_expired)
        if (error.hasError(SslError.SSL_IDMISMATCH))
            errorCodeMessageCodes.add(R.string.message_certificate_domain_mismatch)
        if (error.hasError(SslError.SSL_NOTYETVALID))
            errorCodeMessageCodes.add(R.string.message_certificate_not_yet_valid)
        if (error.hasError(SslError.SSL_UNTRUSTED))
            errorCodeMessageCodes.add(R.string.message_certificate_untrusted)
        if (error.hasError(SslError.SSL_INVALID))
            errorCodeMessageCodes.add(R.string.message_certificate_invalid)
        val errorStringBuilder = StringBuilder()
        for (messageCode in errorCodeMessageCodes) {
            errorStringBuilder.append(" - ").append(activity.getString(messageCode)).append('\n')
        }
        val errorCodeMessage = activity.getString(R.string.message_insecure_connection, errorStringBuilder.toString())

        val alertDialogBuilder = AlertDialog.Builder(activity)
        val dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_ssl_warning, null)
        val checkBox = dialogLayout.findViewById<CheckBox>(R.id.checkBoxDontAskAgain)
        alertDialogBuilder.setTitle(activity.getString(R.string.title_warning))
                .setMessage(errorCodeMessage)
                .setCancelable(true)
                .setView(dialogLayout)
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialogInterface: DialogInterface) {
                        handler.cancel()
                    }
                })
                .setPositiveButton(activity.getString(R.string.action_yes), object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // With the box ticked, the choice is stored for this URL, so later errors
                        // there skip the dialog through getBehavior above.
                        if (checkBox.isChecked)
                            sslWarningPreferences.setBehavior(webView.url!!, SslWarningPreferences.Behavior.PROCEED)
                        handler.proceed()
                    }
                })
                .setNegativeButton(activity.getString(R.string.action_no), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (checkBox.isChecked)
                            sslWarningPreferences.setBehavior(webView.url!!, SslWarningPreferences.Behavior.CANCEL)
                        handler.cancel()
                    }
                })
        val sslDialog = alertDialogBuilder.show()
        DialogUtils.setDialogWidth(alertDialogBuilder.context, sslDialog)
    }

    /**
     * Resizes the body to window.innerWidth after a zoom, with at most one script pending at a
     * time. Delta is the change in percent from the last applied scale. Going from 1.0 to 1.02
     * gives |100 - 102| = 2, which is ignored; going to 1.03 gives 3 > 2.5, so a rescale is posted
     * 100 ms later.
     */
    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        if (view.isShown && tab.preferences.shouldAutoScale()) {
            if (scalePending) {
                return
            }
            val percent = 100f
            val delta = Math.abs(percent - percent / currentScale * newScale)
            if (delta > 2.5f && !scalePending) {
                // postDelayed returns true when the task is queued, which sets scalePending. The
                // script's result callback clears it, letting later scale changes through.
                scalePending = view.postDelayed({
                    currentScale = newScale
                    view.evaluateJavascript("(function () {\r\n    'use strict';\r\n    \r\n    document.getElementsByTagName('body')[0].style.width = window.innerWidth + 'px';\r\n}());", object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            scalePending = false
                        }
                    })
                }, 100)
            }
        }
    }

    /**
     * Returns an observable for the provider to observe on SSL state changes in the web client.
     */
    fun sslStateObservable(): Observable<SslState> {
        // ObservableHide stops callers from casting back to the subject and emitting states.
        // Because the source is a PublishSubject, subscribers get only the states emitted after
        // they subscribe.
        return ObservableHide(sslStateSubject)
    }

    companion object {
        private const val TAG = "FBWebClient"
    }

}
