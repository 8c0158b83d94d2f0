package polaris.downloader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import app.injection.AppComponent;
import app.utils.ProxyUtils;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import net.ixrino.ConnectivityObserver;
import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.FBDialogBuilder;
import preferences.AppPreferences;
import security.SslState;
import video.VideoInfo;

/**
 * One browser tab: a WebView with FBWebClient (also its "FBDownloader" JavaScript interface) and
 * FBChromeClient, and the videos its client found on the page. FacebookActivity calls it WebTab.
 */
public class BrowserTab {

    public static final String HOME_URL = "https://m.facebook.com/";

    /** FacebookActivity's listener for a found video. */
    public interface VideoSniffListener {
        void onVideoSniffed(boolean found, String url, String videoid);
    }

    /** The page title as the web client last set it. */
    public static class TitleInfo {
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public AppPreferences userPreferences;
    public FBDialogBuilder dialogBuilder;
    public ProxyUtils proxyUtils;
    public Scheduler ioScheduler;
    public Scheduler mainScheduler;
    public ConnectivityObserver connectivityObserver;

    private final Activity activity;
    private final boolean incognito;
    private final WebView webView;
    private final FBWebClient webClient;
    private final TitleInfo titleInfo = new TitleInfo();
    private final List<VideoInfo> videoList = new ArrayList<>();
    private long lastAddTime;
    private VideoSniffListener videoSniffListener;
    private boolean foreground;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BrowserTab(Activity activity, TabInitializer initializer, boolean incognito) {
        this.activity = activity;
        this.incognito = incognito;
        AppComponent component = BrowserApp.getAppComponent();
        if (component != null) {
            component.injectBrowserTab(this);
        }
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webClient = new FBWebClient(activity, this);
        webView.setWebViewClient(webClient);
        webView.addJavascriptInterface(webClient, "FBDownloader");
        webView.setWebChromeClient(new FBChromeClient(activity, this));
        webView.setDownloadListener(new polaris.downloader.download.DownloadStartListener(activity));
        webView.setOnTouchListener(new ToolbarScrollListener((browser.UIController) activity,
                ViewConfiguration.get(activity).getScaledTouchSlop()));
        initializer.initialize(webView);
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public AppPreferences getPreferences() {
        return userPreferences;
    }

    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    public boolean isIncognito() {
        return incognito;
    }

    /** True while this tab is the one on screen. */
    public boolean isShown() {
        return foreground && webView.isShown();
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public long getLastAddTime() {
        return lastAddTime;
    }

    public void setLastAddTime(long lastAddTime) {
        this.lastAddTime = lastAddTime;
    }

    public List<VideoInfo> getVideoList() {
        return videoList;
    }

    public VideoSniffListener getVideoSniffListener() {
        return videoSniffListener;
    }

    public void setVideoSniffListener(VideoSniffListener listener) {
        videoSniffListener = listener;
    }

    /** The videos found since the last burst of detections, one stream each. */
    public VideoInfo getVideoInfo() {
        return VideoInfo.of(videoList);
    }

    public SslState getSslState() {
        return webClient.getSslState();
    }

    public Observable<SslState> sslStateObservable() {
        return webClient.sslStateObservable();
    }

    /** Forgets the videos found so far, before a new page loads. */
    public void resetState() {
        videoList.clear();
        lastAddTime = 0;
    }

    /** Starts over after a logout: no history and no found videos. */
    public void reinitialize() {
        resetState();
        webView.clearHistory();
    }

    public void showImageDialog(String url, int showWay) {
        dialogBuilder.showLongPressImageDialog(activity, showWay, url, webView.getSettings().getUserAgentString());
    }

    public void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadHome() {
        loadUrl(HOME_URL);
    }

    public void reload() {
        webView.reload();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void goForward() {
        webView.goForward();
    }

    public void focusPage() {
        if (!webView.hasFocus()) {
            webView.requestFocus();
        }
    }

    /** Re-reads the preferences the web client depends on. */
    public void updatePreferences() {
        webClient.updatePreferences();
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        webView.saveState(state);
        return state;
    }

    public void onResume() {
        webView.onResume();
        webView.resumeTimers();
    }

    public void onPause() {
        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * A swipe up on the page asks the activity to hide its toolbar, a swipe down to show it again;
     * the activity does so only when its scroll-toolbar preference is on.
     */
    private static class ToolbarScrollListener implements View.OnTouchListener {
        private final browser.UIController controller;
        private final int slop;
        private float downY;

        ToolbarScrollListener(browser.UIController controller, int slop) {
            this.controller = controller;
            this.slop = slop;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float distance = event.getY() - downY;
                if (distance < -slop) {
                    controller.hideActionBar();
                } else if (distance > slop) {
                    controller.showActionBar();
                }
            }
            return false;
        }
    }

    public void destroy() {
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webView.removeAllViews();
        webView.destroy();
    }
}
