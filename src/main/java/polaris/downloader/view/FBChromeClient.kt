package polaris.downloader.view

import android.app.Activity
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import browser.UIController
import io.reactivex.Scheduler
import polaris.downloader.BrowserApp
import polaris.downloader.view.webrtc.WebRtcPermissionsModel
import preferences.AppPreferences
import video.VideoDetector

/**
 * Hands a tab's page events to the activity: load progress, fullscreen video, file choosers and
 * windows a page opens or closes.
 */
class FBChromeClient(private val activity: Activity, private val tab: BrowserTab) : WebChromeClient() {

    lateinit var videoDetector: VideoDetector
    lateinit var userPreferences: AppPreferences
    lateinit var webRtcPermissionsModel: WebRtcPermissionsModel
    lateinit var scheduler: Scheduler

    private val uiController: UIController = activity as UIController

    init {
        BrowserApp.getAppComponent()?.injectChromeClient(this)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (tab.isShown) {
            uiController.updateProgress(newProgress)
        }
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        tab.titleInfo.title = title
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        uiController.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        uiController.onHideCustomView()
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                                   fileChooserParams: FileChooserParams): Boolean {
        uiController.showFileChooser(filePathCallback)
        return true
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        uiController.onCreateWindow(resultMsg)
        return true
    }

    override fun onCloseWindow(window: WebView) {
        uiController.tabCloseClicked(tab)
    }
}
