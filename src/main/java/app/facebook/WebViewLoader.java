/*
 * Runnable that parseUrl posts to the WebView for fb.watch links. It enables JavaScript, sets a
 * desktop Firefox user agent, registers HtmlSourceBridge as HTMLOUT and loads the link.
 */
package app.facebook;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import utils.BackgroundExecutor;

class WebViewLoader implements Runnable {
    final FacebookVideoParser parser;
    final WebView webView;
    final Context context;
    final Handler handler;
    final String url;

    WebViewLoader(FacebookVideoParser facebookVideoParser, WebView webView, Context context, Handler handler, String url) {

        this.parser = facebookVideoParser;
        this.webView = webView;
        this.context = context;
        this.handler = handler;
        this.url = url;
    }

    public void run() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:76.0) Gecko/20100101 Firefox/76.0");
        webView.addJavascriptInterface(parser.new HtmlSourceBridge(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishes on other hosts are ignored. Here url is the finished page's address,
                // not the fb.watch field it shadows, so parseUrl gets the landed facebook.com link
                // and takes its HTTP path.
                if (parser.awaitingPage && url.contains("facebook.com")) {
                    parser.awaitingPage = false;
                    // The final page is fetched off the main thread, where no network is allowed.
                    BackgroundExecutor.execute(() -> parser.parseUrl(webView, url, context, handler));
                }
            }
        });
        webView.loadUrl(url);
    }
}
