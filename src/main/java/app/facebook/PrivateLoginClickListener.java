/*
 * Handles the private-video dialog's login button. It opens a foreground tab through
 * FacebookActivity's tab opener, then starts MainActivity with jump_without_timeline set, and logs
 * the click.
 */
package app.facebook;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import analytics.Analytics;
import browser.UIController;
import polaris.downloader.BrowserApp;
import polaris.downloader.MainActivity;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.dialog.FBDialogBuilder;

class PrivateLoginClickListener implements View.OnClickListener {
    final String url;
    final Context context;

    /**
     * url arrives in its m.facebook.com form from showPrivateDialog.
     */
    PrivateLoginClickListener(FacebookVideoParser facebookVideoParser, String url, Context context) {
        this.url = url;
        this.context = context;
    }

    public void onClick(View view) {
        FBDialogBuilder.NewTab newTab = FBDialogBuilder.NewTab.FOREGROUND;
        try {
            UIController tabOpener = FacebookActivity.getTabOpener();
            if (tabOpener != null) {
                // A logged-in user gets the video page; otherwise the tab opens the mobile
                // Facebook home so the user can log in first.
                if (BrowserApp.getInstance().getSettings().isLoggedIn()) {
                    tabOpener.newTabWithUrl(newTab, url);
                } else {
                    tabOpener.newTabWithUrl(newTab, "https://m.facebook.com/");
                }
            }
            // Runs even when no tab opener exists, so MainActivity still opens with no new tab.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("jump_without_timeline", true);
            context.startActivity(intent);
            Analytics.getInstance().logEvent("privatevideo_diaglog_login_click", null);
        } catch (Exception e) {
        }

    }
}
