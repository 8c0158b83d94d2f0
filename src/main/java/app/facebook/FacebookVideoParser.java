/*
 * Turns a Facebook video link into SD and HD download sources, shows them in a ResolutionDialog
 * and reports to the caller's Handler with 101 for success or 102 for failure. fb.watch links are
 * loaded in a WebView by WebViewLoader, which calls parseUrl again with the facebook.com address
 * the page lands on. fbcdn.net links are offered as they are. Other links are downloaded and
 * scanned for an og:video meta tag or sd_src and hd_src fields. Pages that yield nothing open the
 * private-video dialog built by showPrivateDialog. The awaitingPage flag is shared with
 * WebViewLoader so that each fb.watch load starts one parse.
 */
package app.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.Analytics;
import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.ResolutionDialog;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class FacebookVideoParser {
    /**
     * WebViewLoader clears this on the first finished facebook.com page, so later page finishes do
     * not start a second parse.
     */
    boolean awaitingPage = true;
    /**
     * A new dialog replaces this one on every successful parse.
     */
    ResolutionDialog resolutionDialog;
    Context context;

    public interface ResultCallback {
        void onResult(String result);
    }

    class HtmlSourceBridge {
    }

    /**
     * The context must be an Activity; if the cast fails, the exception is swallowed and no toast
     * appears.
     */
    private void showToast(Context context, int resId) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BrowserApp.getInstance(), resId, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {

        }
    }

    public String extractHdSource(String html) {
        Pattern pattern = Pattern.compile("hd_src:\\\"(.*?)\\\"");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Same as extractSdSource but for sd_src. parseUrl uses it as the fallback when there is no
     * og:video tag.
     */
    public String extractSdSource(String html) {
        Pattern pattern = Pattern.compile("sd_src:\\\"(.*?)\\\"");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Except for fb.watch links, this runs on the calling thread and opens a network connection,
     * so it must not be called on the Android main thread. Each finished parse sends exactly one
     * 101 or 102 message.
     */
    public void parseUrl(final WebView webView, final String url, final Context context, final Handler handler) {
        try {
            this.context = context;
            if (url.contains("fb.watch")) {// fb.watch 短链接需要 WebView 加载拿到跳转地址后再解析
                // Reset before every load, because WebViewLoader clears the flag once it hands the
                // landed page back here.
                awaitingPage = true;
                // Posted to the WebView because WebView must be used on its own UI thread, while
                // this method may be running on a background thread.
                webView.post(new WebViewLoader(this, webView, context, handler, url));

            } else {
                // A CDN link is already the media file, so it becomes the SD choice with no HD
                // source, and no request is made.
                if (url.contains("fbcdn.net")) {
                    resolutionDialog = new ResolutionDialog(context);
                    resolutionDialog.showSdResolution(url, url);
                    resolutionDialog.showHdResolution(null, url);
                    handler.sendEmptyMessage(101);
                    Analytics.getInstance().logEvent("downloadwithlink_checkurl_success", null);
                    Analytics.getInstance().logEvent("downloadwithlink_resolution_show", null);
                } else {
                    URL realUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();

                    // The page is requested with a desktop Chrome user agent. 15 * 1000 gives
                    // 15-second connect and read limits.
                    urlConnection.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
                    urlConnection.setConnectTimeout(15 * 1000);
                    urlConnection.setReadTimeout(15 * 1000);
                    BufferedReader in = null;
                    StringBuilder content = new StringBuilder();
                    // This separates a read that threw, which counts as a timeout, from a page
                    // that loaded but was empty, which counts as private.
                    boolean readFailed = false;
                    try {
                        in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        // readLine drops line breaks, so the HTML becomes one line and the
                        // patterns below can match across the page's original lines.
                        while ((line = in.readLine()) != null) {
                            content.append(line);
                        }
                    } catch (Exception e1) {
                        readFailed = true;
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                    // An empty page or a login prompt is treated as a private video: the login
                    // dialog is shown and the parse counts as failed. An empty page after a failed
                    // read is a timeout instead.
                    if ((!readFailed && TextUtils.isEmpty(content)) || content.toString().contains("You must log in to continue.")) {// 登录回复弹窗
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPrivateDialog(FacebookVideoParser.this, context, url);
                            }
                        });
                        Analytics.getInstance().logEvent("downloadwithlink_checkurl_private", null);
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", "private" + url);
                        Analytics.getInstance().logEvent("downloadwithlink_checkurl_failed", bundle);
                        handler.sendEmptyMessage(102);
                        return;
                    }
                    // Only reached with a failed read, because an empty page after a good read has
                    // already returned above.
                    if (TextUtils.isEmpty(content)) {// 解析超时
                        handler.sendEmptyMessage(102);
                        Analytics.getInstance().logEvent("downloadwithlink_checkurl_timeout", null);
                        showToast(context, R.string.parse_time_out);
                        return;
                    }
                    Pattern htmlPattern = Pattern.compile("<meta property=\"og:video\"(.+?)\" />");
                    Matcher metaMatcher = htmlPattern.matcher(content);
                    if (metaMatcher.find()) {
                        // The pattern below searches only inside the cut-out tag, so a content
                        // attribute elsewhere on the page cannot match.
                        String metaTag = content.substring(metaMatcher.start(), metaMatcher.end());
                        Pattern urlPattern = Pattern.compile("content=\"(.+?)\"");
                        Matcher contentMatcher = urlPattern.matcher(metaTag);
                        if (contentMatcher.find()) {
                            String sdSource = metaTag.substring(contentMatcher.start(), contentMatcher.end());
                            // Strips the attribute name and quotes, then unescapes ampersands:
                            // content="a?x=1&amp;y=2" becomes a?x=1&y=2.
                            sdSource = sdSource.replace("content=", "");
                            sdSource = sdSource.replace("\"", "");
                            sdSource = sdSource.replace("&amp;", "&");
                            // HD comes from hd_src anywhere on the page and may be null; it is
                            // passed to the dialog either way.
                            String hdSource = extractHdSource(content.toString());
                            resolutionDialog = new ResolutionDialog(context);
                            resolutionDialog.showSdResolution(sdSource, url);
                            resolutionDialog.showHdResolution(hdSource, url);
                            handler.sendEmptyMessage(101);
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_success", null);
                            Analytics.getInstance().logEvent("downloadwithlink_resolution_show", null);
                        } else {
                            handler.sendEmptyMessage(102);
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_notopic", null);
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", "notopic" + url);
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_failed", bundle);
                            showToast(context, R.string.topic_not_exist);
                        }
                    } else {
                        // Without the meta tag, an sd_src value alone counts as success, and the
                        // HD source may still be null.
                        if (extractSdSource(content.toString()) != null) {
                            resolutionDialog = new ResolutionDialog(context);
                            String sdSource = extractSdSource(content.toString());
                            String hdSource = extractHdSource(content.toString());
                            resolutionDialog.showSdResolution(sdSource, url);
                            resolutionDialog.showHdResolution(hdSource, url);
                            handler.sendEmptyMessage(101);
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_success", null);
                            Analytics.getInstance().logEvent("downloadwithlink_resolution_show", null);
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPrivateDialog(FacebookVideoParser.this, context, url);
                                }
                            });
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_private", null);
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", "private" + url);
                            Analytics.getInstance().logEvent("downloadwithlink_checkurl_failed", bundle);
                            handler.sendEmptyMessage(102);
                        }
                    }

                }
            }
        } catch (Exception e) {
            // A malformed URL, a network error or a failed Activity cast all end here with 102,
            // when there is a handler, and a topic-not-exist toast.
            if (handler != null) {
                handler.sendEmptyMessage(102);
            }
            showToast(context, R.string.topic_not_exist);
        }
    }

    /**
     * Must be called on the UI thread, because it inflates views and shows a dialog; parseUrl
     * posts it through runOnUiThread.
     */
    static void showPrivateDialog(final FacebookVideoParser facebookVideoParser, final Context context, final String url) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_private_url, null, false);
        View loginBtn = dialogLayout.findViewById(R.id.bt_action);
        View closeBtn = dialogLayout.findViewById(R.id.iv_delete);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String mobileUrl = url.replace("www.facebook.com", "m.facebook.com");
        loginBtn.setOnClickListener(new PrivateLoginClickListener(facebookVideoParser, mobileUrl, context));
        closeBtn.setOnClickListener(new PrivateDialogCloseListener(facebookVideoParser, alertDialog));
        alertDialog.setOnKeyListener(new BackKeyListener(facebookVideoParser));
        alertDialog.setView(dialogLayout);
        // Only outside touches are blocked; back still cancels, since BackKeyListener returns
        // false.
        alertDialog.setCanceledOnTouchOutside(false);
        // If show throws, the error is swallowed and no show event is logged.
        try {
            alertDialog.show();
            Analytics.getInstance().logEvent("privatevideo_diaglog_show", null);
        } catch (Exception e) {

        }
    }

}
