/*
 * Builds the settings screen. After the base class inflates the XML, each key is bound to an
 * action that reads or writes the app settings from BrowserApp and logs an analytics event.
 * Checkbox toggles persist at once. The download-location item asks for storage permission, and
 * StoragePermissionRequester then opens the storage screen. Feedback and privacy open a page in a
 * new tab and return to MainActivity. The language item saves an index, applies the locale and may
 * restart the task.
 */
package polaris.downloader.settings.fragment

import analytics.Analytics
import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.anthonycr.grant.PermissionsManager
import polaris.downloader.BrowserApp
import polaris.downloader.MainActivity
import polaris.downloader.browser.activity.FacebookActivity
import polaris.downloader.dialog.FBDialogBuilder
import polaris.downloader.download.DownloadConfig
import polaris.downloader.five_stars.FiveStarDialg
import polaris.downloader.utils.AppUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class NewSettingsFragment : AbstractSettingsFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, because the "version" preference exists only once the XML is
        // inflated.
        findPreference("version")
            .setTitle(getString(R.string.version_suffix) + "1.03.31.0828")
        Analytics.getInstance().logEvent("setting_show", null)

        // The current download directory becomes the initial summary, and onResume refreshes it
        // later.
        bindPreference(
            "download",
            true,
            BrowserApp.getInstance()?.getSettings()?.getDownloadDirectory(),
            ::showDownloadLocationDialog)
        setCheckBoxPreference(
            "quick_download_mode",
            BrowserApp.getInstance()?.getSettings()!!.isQuickDownloadMode(),
            onCheckChange =  { checked: Boolean ->
                BrowserApp.getInstance()?.getSettings()?.setQuickDownloadMode(checked)
                if (checked) {
                    Analytics.getInstance().logEvent("setting_auto_download_on_click", null)
                } else {
                    Analytics.getInstance().logEvent("setting_auto_download_off_click", null)
                }
            })
        setCheckBoxPreference(
            "download_complete_noti",
            BrowserApp.getInstance()?.getSettings()!!.isDownloadCompleteNotification(),
            onCheckChange =  { checked: Boolean ->
                BrowserApp.getInstance()?.getSettings()?.setDownloadCompleteNotification(checked)
                if (checked) {
                    Analytics.getInstance().logEvent("setting_download_complete_noti_on_click", null)
                } else {
                    Analytics.getInstance().logEvent("setting_download_complete_noti_off_click", null)
                }
            }
        )
        clickablePreference("feedback",onClick = { this.feedback() })
        clickablePreference("privacy", onClick = { this.showPrivacyPolicy() })
        clickablePreference("disclaimer",onClick = { showDisclaimer()  })
        clickablePreference("rate", onClick = { rateUs() })
        clickablePreference("language", onClick = { setLanguage() })
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Paints the list white over the default fragment background.
        view?.setBackgroundColor(resources.getColor(R.color.white))
        return view
    }

    override fun onResume() {
        super.onResume()

        // Display the current download locations when they may have changed.
        val downloadLocation = findPreference("download")
        downloadLocation.isEnabled = downloadLocation.isEnabled
        // Only a preference already showing a summary gets the fresh directory, so one that
        // started without a directory stays blank.
        if (downloadLocation.summary != null) {
            val downloadDirectory = BrowserApp.getInstance()?.getSettings()?.getDownloadDirectory()
            downloadLocation.summary = downloadDirectory
        }
    }

    override fun getPreferenceXml(): Int {
        return R.xml.preference_new_setting
    }

    /**
     * Requests both storage permissions only where not yet granted. On grant
     * StoragePermissionRequester starts the storage screen, and onResume redraws the summary when
     * this screen comes back.
     */
    private fun showDownloadLocationDialog(summaryUpdater: SummaryUpdater) {
        Analytics.getInstance().logEvent("setting_download_location_click", null)
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
            activity, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), StoragePermissionRequester(this)
        )
    }

    private fun feedback() {
        Analytics.getInstance().logEvent("home_more_feedback_click", null)
        // The tab is queued through the tab opener, then MainActivity is started to show it. This
        // activity is finished so Back does not return to settings.
        FacebookActivity.getTabOpener()?.newTabWithUrl(FBDialogBuilder.NewTab.FOREGROUND, "https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform")
        startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    private fun showPrivacyPolicy() {
        Analytics.getInstance().logEvent("home_more_private_click", null)
        FacebookActivity.getTabOpener()?.newTabWithUrl(FBDialogBuilder.NewTab.FOREGROUND, "https://privacy-policy.example")
        startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    private fun showDisclaimer() {
        Analytics.getInstance().logEvent("home_more_disclaimer_click", null)
        val dialogView = View.inflate(activity, R.layout.dialog_disclaimer, null)
        val disclaimerView = dialogView.findViewById<TextView>(R.id.tv_disclaimer_1)
        // The app name fills the placeholder in the disclaimer text.
        val disclaimer = resources.getString(R.string.disclaimer_1, getString(R.string.app_name))
        disclaimerView.text = disclaimer
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.show()
        // Looked up on the dialog after show(), once the custom view is attached. The ?. skips the
        // listener if the layout lacks that id.
        val tvGet = alertDialog.findViewById<TextView>(R.id.tv_get)
        tvGet?.setOnClickListener { alertDialog.dismiss() }
    }

    private fun rateUs() {
        Analytics.getInstance().logEvent("home_more_rateus_click", null)
        FiveStarDialg(activity, false, BrowserApp.getInstance()?.getSettings()).showDialog(R.string.beg_slogon)
    }

    private fun setLanguage() {
        // Index 0 means the BrowserApp.locale default; other indexes map through
        // DownloadConfig.LANGUAGES.
        val language = AppUtils.settingsFor(BrowserApp.getInstance()).getLanguageIndex()
        MaterialDialog(activity).show {
            title(R.string.setting_language_title)
            // initialSelection marks the stored index. The callback gets the picked index as
            // value, which is saved even when it did not change.
            listItemsSingleChoice(R.array.language_options, initialSelection = language) { _, value, _ ->
                AppUtils.settingsFor(BrowserApp.getInstance()).setLanguageIndex(value)
                // Locale work runs only when the pick differs from the index read when the dialog
                // opened. For example, stored 2 and picked 2 saves 2 and does nothing more.
                if (language != value) {
                    if (value == 0) {
                        // Index 0 restores the locale kept in BrowserApp.locale. Both AppUtils
                        // calls get it before the relaunch, so the new task builds its views under
                        // it.
                        AppUtils.setLocale(BrowserApp.getInstance(), BrowserApp.locale)
                        AppUtils.updateLocale(BrowserApp.getInstance(), BrowserApp.locale)
                        if (FacebookActivity.getInstance() != null) {
                            val intentLaunchHome = Intent(BrowserApp.getInstance(), MainActivity::class.java)
                            // CLEAR_TASK with NEW_TASK drops every activity in the task, this one
                            // included, and starts MainActivity fresh. NEW_TASK is also needed
                            // because the launch goes through the application object rather than
                            // an activity.
                            intentLaunchHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            BrowserApp.getInstance()!!.startActivity(intentLaunchHome)
                        }
                    } else {
                        val selectLocale = DownloadConfig.LANGUAGES[value]
                        // An index with no entry in LANGUAGES leaves the locale unchanged,
                        // although the index has already been saved.
                        if (selectLocale != null) {
                            AppUtils.setLocale(BrowserApp.getInstance(), selectLocale)
                            AppUtils.updateLocale(BrowserApp.getInstance(), selectLocale)
                            if (FacebookActivity.getInstance() != null) {
                                val intentLaunchHome = Intent(BrowserApp.getInstance(), MainActivity::class.java)
                                intentLaunchHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                BrowserApp.getInstance()!!.startActivity(intentLaunchHome)
                            }
                        }
                    }
                }

            }
            // With a positive button present, material-dialogs delivers the choice when this
            // button is pressed rather than on each tap.
            positiveButton(R.string.setting_language_choose)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
