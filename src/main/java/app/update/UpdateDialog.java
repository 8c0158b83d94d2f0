/*
 * Builds update prompts from one inflated layout in two modes: an optional one, skipped until a
 * stored interval has passed since the user last chose "later", and a forced one that hides that
 * button and ends the process on back. Both modes register this object as the click listener.
 * onClick relies on the dialog field set by whichever show method ran last. userPrefs must be
 * filled by the constructor's injection before either show method runs.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import analytics.Analytics;

import preferences.AppPreferences;


import polaris.downloader.BrowserApp;

import app.utils.RemoteConfig;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Shows the optional and forced update prompts. The constructor pulls preferences from the app
 * component, so BrowserApp.getAppComponent() must already return one.
 */
public class UpdateDialog implements View.OnClickListener {

    private Activity activity;
    private AlertDialog dialog;
    /**
     * Shared by every instance and read only in onClick, where 2 and 3 pick the analytics event;
     * it is 0 unless assigned from outside this class.
     */
    static int updateType;
    /**
     * Read for the throttle in showUpdateDialog and written when "later" is clicked.
     */
    public AppPreferences userPrefs;
    private Button laterButton;
    private Button updateNowButton;
    private TextView descriptionView;
    private TextView titleView;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
        BrowserApp.getAppComponent().injectUpdateDialog(this);
    }

    public void showUpdateDialog(String description, String title) {
        long lastUpdateTime = userPrefs.getLastUpdateTime();
        int interval = userPrefs.getUpdateIntervalDays();
        // With a 7-day interval the limit is 7*86,400,000 = 604,800,000 ms, so a "later" tap five
        // days ago returns early. The 24L makes the product long; in int it would overflow for
        // intervals over 24 days. An interval of 0 or less never suppresses the dialog.
        if ((System.currentTimeMillis() - lastUpdateTime) < (interval * 24L * 60 * 60 * 1000))
            return;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null, false);
        laterButton = view.findViewById(R.id.laterupdate);
        updateNowButton = view.findViewById(R.id.updatenow);
        laterButton.setOnClickListener(this);
        updateNowButton.setOnClickListener(this);
        descriptionView = view.findViewById(R.id.description);
        titleView = view.findViewById(R.id.title);
        // An empty or null title keeps whatever text the layout already has.
        if(!TextUtils.isEmpty(title))
            titleView.setText(title);
        if (!TextUtils.isEmpty(description))
            descriptionView.setText(description);
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is built regardless but shown only while the activity is alive, because
        // showing a dialog over a finishing activity fails.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    public void showForcedUpdateDialog(String description, String title) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null, false);
        laterButton = view.findViewById(R.id.laterupdate);
        // Hiding "later" leaves update as the only button, so this dialog never records a "later"
        // time.
        laterButton.setVisibility(View.GONE);
        updateNowButton = view.findViewById(R.id.updatenow);
        laterButton.setOnClickListener(this);
        updateNowButton.setOnClickListener(this);
        descriptionView = view.findViewById(R.id.description);
        titleView = view.findViewById(R.id.title);
        // Unlike the optional dialog, an empty string here does replace the layout text; only null
        // keeps it.
        if (title != null)
            titleView.setText(title);
        if (description != null)
            descriptionView.setText(description);

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed by returning true, and back finishes the activity and
                // exits the process, so the prompt cannot be backed out of.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(activity!=null) {
                        activity.finish();
                        System.exit(0);
                    }
                }
                return true;
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.laterupdate:
                dialog.dismiss();
                // This timestamp starts the interval that showUpdateDialog checks.
                userPrefs.setLastUpdateTime(System.currentTimeMillis());
                break;
            case R.id.updatenow:
                // With no remote source, the listing opens in the Play Store app. If no activity
                // handles that, the web listing is tried instead, and any failure there is
                // ignored.
                String updateSource = RemoteConfig.getString("force_update_source");
                if(TextUtils.isEmpty(updateSource)) {
                    try {
                        Uri uri = Uri.parse("market://details?id=" + BrowserApp.getInstance().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.setPackage("com.android.vending");
                        activity.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BrowserApp.getInstance().getPackageName()));
                            activity.startActivity(intentMarket);
                        } catch (Exception ex) {

                        }
                    }
                }else{
                    // The remote source is opened as given; a link no installed app opens is
                    // dropped.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateSource));
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                // The dialog closes after the launch attempt in both modes, including when nothing
                // could be opened.
                dialog.dismiss();
                if (UpdateDialog.updateType == 3) {
                    Analytics.getInstance().logEvent("update_type3_click", null);
                } else if (UpdateDialog.updateType == 2) {
                    Analytics.getInstance().logEvent("update_type2_click", null);
                }
                break;
        }
    }
}
