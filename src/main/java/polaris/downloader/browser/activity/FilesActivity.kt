/*
 * Shows one of two fragments that share a single container: tab 0, the link download screen, or
 * tab 1, the downloading list. The tab comes from the TAB_INDEX extra at creation and again for
 * each new intent. onCreate injects preferences, adds both fragments and calls showTab, which
 * hides one and shows the other. The options menu and onResume share the menu item fields and
 * preference flags to colour the overflow, family and remove-ad icons, and launch counts and days
 * since first open decide when a one-time reminder icon appears. Remove-ad clicks open a dialog
 * whose second price showDoubledPrice computes.
 */
package polaris.downloader.browser.activity

import ads.dialog.AdFreeDialog
import ads.dialog.BillingManager
import analytics.Analytics
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import io.reactivex.Scheduler
import linkdownload.LinkDownloadFragment
import polaris.downloader.BrowserApp
import polaris.downloader.MainActivity
import polaris.downloader.base.BaseActivity
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.dialog.FBDialogBuilder
import polaris.downloader.download.DownloadingListFragment
import polaris.downloader.instagram.settings.activity.NewSettingsActivity
import polaris.downloader.service.ClipboardService
import preferences.AppPreferences
import app.utils.PermissionHelper
import java.math.BigDecimal
import java.util.Locale
import javax.inject.Inject
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Hosts the downloading list and the link-download fragment in one container and switches between
 * them. The last created instance is kept in a static field for getInstance() until it is destroyed.
 */
class FilesActivity : BaseActivity() {
    /**
     * Both fragments are created in onCreate and are null before it; showTab dereferences them
     * with !!, so it may only run after onCreate.
     */
    private var downloadingFragment: DownloadingListFragment? = null
    private var linkDownloadFragment: LinkDownloadFragment? = null
    private var toolbar: Toolbar? = null

    @Inject
    protected lateinit var userPreferences: AppPreferences
    /**
     * These are set in onCreateOptionsMenu and are null until the menu is built; onResume's
     * delayed block and the remove-ad click read them, and null checks or setIconSafely skip them
     * while they are null.
     */
    private var familyMenuItem: MenuItem? = null
    private var removeAdMenuItem: MenuItem? = null
    private var removeAdMenuItem2: MenuItem? = null

    @Inject
    lateinit var networkScheduler: Scheduler
    @Inject
    lateinit var mainScheduler: Scheduler

    /**
     * Returns null until onCreate has run.
     */
    fun getDownloadingFragment(): DownloadingListFragment? {
        return downloadingFragment
    }

    val familyItem: MenuItem?
        get() = familyMenuItem

    val removeAdItem: MenuItem?
        get() = removeAdMenuItem

    /**
     * Does nothing before onCreate has created the link fragment.
     */
    fun updateLinkGuide() {
        if (this.linkDownloadFragment != null) {
            this.linkDownloadFragment!!.updateGuideLayout()
        }
    }

    /**
     * Index 0 (DEFAULT_TAB_INDEX) shows the link screen and records in preferences that it was
     * shown. Index 1 shows the downloading list and requests storage permission every time. Any
     * other index hides and shows nothing, so an empty transaction is committed.
     */
    fun showTab(tabIndex: Int) {
        val ft = supportFragmentManager.beginTransaction()

        when (tabIndex) {
            DEFAULT_TAB_INDEX -> {
                ft.hide(downloadingFragment!!)
                ft.show(linkDownloadFragment!!)
                userPreferences.setLinkTabShown(true)
            }

            1 -> {
                ft.hide(linkDownloadFragment!!)
                ft.show(downloadingFragment!!)

                PermissionHelper.requestStoragePermission(
                    TabSwapGrantedCallback(),
                    TabSwapDeniedCallback()
                )
            }
        }

        ft.commit()
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Back presses go only to the downloading fragment and super is not called, so this method
     * never finishes the activity itself; before onCreate nothing happens.
     */
    override fun onBackPressed() {
        if (downloadingFragment != null) downloadingFragment!!.handleBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so getInstance returns this activity from here until onDestroy, or until a
        // newer instance replaces it.
        instance = this
        setContentView(R.layout.activity_files)
        FacebookActivity.helper.tintStatusBar(this, R.color.primary_color)

        // A missing extra opens the link tab here, while in onNewIntent a missing extra switches
        // nothing.
        val tabIndex = intent.getIntExtra("TAB_INDEX", DEFAULT_TAB_INDEX)

        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.app_name)

        // Injection has to happen before showTab, which reads userPreferences; if appComponent is
        // null the lateinit stays unset and that first read throws.
        val appComponent = BrowserApp.appComponent
        if (appComponent != null) appComponent.injectFilesActivity(this)

        downloadingFragment = DownloadingListFragment()
        linkDownloadFragment = LinkDownloadFragment()

        // Both fragments go into the same container in two separate transactions, so both exist at
        // once and showTab only toggles their visibility; it never replaces either one.
        var ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.new_setting_fragment, downloadingFragment!!)
        ft.commit()

        ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.new_setting_fragment, linkDownloadFragment!!)
        ft.commit()

        showTab(tabIndex)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.setting_menu, menu)

        val lang = Locale.getDefault().language
        if ("ur" !== lang && "ar" !== lang && "fa" !== lang) {
            // Making optional icons visible is an internal MenuBuilder call, which is why the
            // method suppresses the RestrictedApi lint check; menus of other types are left
            // unchanged.
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }
        }

        removeAdMenuItem = menu.findItem(R.id.remove_ad)
        removeAdMenuItem2 = menu.findItem(R.id.remove_ad2)

        // For ad-free users both remove-ad items are hidden, but the second one is only touched
        // when the first was found.
        if (userPreferences.isAdFree()) {
            if (removeAdMenuItem != null) {
                removeAdMenuItem!!.setVisible(false)
                if (removeAdMenuItem2 != null) removeAdMenuItem2!!.setVisible(false)
            }
        } else {
            val time = System.currentTimeMillis()
            // The first reminder needs its flag unset, at least 12 launches and 4 days since first
            // open: 1000 * 3600 * 24 * 4 = 345,600,000 ms, which fits in Int before toLong.
            // Because of the else-if, at most one reminder is set per call. The second reminder
            // needs its enable flag, 28 launches and 9 days (777,600,000 ms).
            if (!userPreferences.isFirstAdReminderShown() && userPreferences.getLaunchCount() >= 12 && time - userPreferences.getFirstOpenTime() >= (1000 * 3600 * 24 * 4).toLong()) {
                setIconSafely(removeAdMenuItem, R.drawable.ic_remove_ad_back_red_24dp)
                userPreferences.setFirstAdReminderShown(true)
            } else if (userPreferences.isSecondAdReminderEnabled() && userPreferences.getLaunchCount() >= 28 && time - userPreferences.getFirstOpenTime() >= (1000 * 3600 * 24 * 9).toLong()) {
                setIconSafely(removeAdMenuItem, R.drawable.ic_remove_ad_back_red_24dp)
                userPreferences.setSecondAdReminderShown(true)
            }
        }

        familyMenuItem = menu.findItem(R.id.family)
        return true
    }

    /**
     * A null item is skipped by the safe call and any exception from setIcon is swallowed, so
     * callers can pass menu items that are not built yet.
     */
    private fun setIconSafely(item: MenuItem?, drawable: Int) {
        try {
            item?.setIcon(drawable)
        } catch (ignored: Exception) {
        }
    }

    override fun onDestroy() {
        // Cleared only while it still points to this activity, because a newer instance's onCreate
        // may already have replaced it before this one is destroyed.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        // Defaults to -1, so an intent without TAB_INDEX only replaces the stored intent and
        // switches no tab.
        val tabIndex = intent.getIntExtra("TAB_INDEX", -1)

        when (tabIndex) {
            DEFAULT_TAB_INDEX -> {
                // The link fragment handles the new intent's links before its tab is shown; a
                // KEY_EXTRA_TYPE of 0 also logs a notification click.
                if (linkDownloadFragment != null) linkDownloadFragment!!.handleIncomingLinks()
                showTab(tabIndex)
                Analytics.getInstance().logEvent("downloadwithlink_show")

                val messageType =
                    intent.getIntExtra("KEY_EXTRA_TYPE", -1)
                if (messageType == 0)
                    Analytics.getInstance().logEvent("auto_download_notification_click", null)
            }
            1 -> {
                // Storage permission is requested before the switch to the downloading list.
                PermissionHelper.requestStoragePermission(
                    TabIntentGrantedCallback(),
                    TabIntentDeniedCallback()
                )
                showTab(tabIndex)
            }
        }
    }

    /**
     * Each handled item returns true after its branch, even when its action throws and the
     * exception is swallowed; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.setting -> {
                Analytics.getInstance().logEvent("home_more_setting_click", null)
                try {
                    startActivity(Intent(this, NewSettingsActivity::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            R.id.follow -> {
                Analytics.getInstance().logEvent("home_more_followus_click", null)
                try {
                    // The tab is opened through FacebookActivity's static tab opener; if that
                    // returns null, no tab opens, but this activity still finishes.
                    val uiController = FacebookActivity.getTabOpener()
                    uiController?.newTabWithUrl(FBDialogBuilder.NewTab.FOREGROUND, "https://m.facebook.com/example-page/")
                    super.finish()
                } catch (ignored: Exception) {
                }

            }

            R.id.invert_item -> {
                DialogHelper.showInviteFriendDialog(
                    this,
                    R.string.invite_friend,
                    R.string.invite_friend_content,
                    R.string.share_now,
                    R.string.rate_later
                )
                Analytics.getInstance().logEvent("home_more_shareapp_click", null)
            }

            R.id.how -> {
                // MainActivity gets a guide extra here and a logout extra in the exit branch, and
                // this activity finishes in both cases.
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("guide", true)
                startActivity(intent)
                Analytics.getInstance().logEvent("home_more_howto_click", null)
                super.finish()
            }

            R.id.exit -> {
                Analytics.getInstance().logEvent("home_more_logout_click", null)
                val exit = Intent(this, MainActivity::class.java)
                exit.putExtra("logout", true)
                startActivity(exit)
                super.finish()
            }
            R.id.family -> {
                try {
                    Analytics.getInstance().logEvent("home_more_familyapps_click", null)
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:Example+Publisher")
                    )
                    // Limits the market intent to the store app's package; if no activity handles
                    // it, startActivity throws and the catch skips the icon reset below.
                    intent.setPackage("com.android.vending")
                    startActivity(intent)

                    // On the first visit while family apps is flagged as new, the overflow and
                    // family icons go back to their normal drawables and the click is recorded.
                    if (userPreferences.isFamilyAppsNew()) {
                        toolbar!!.overflowIcon =
                            this.resources.getDrawable(R.drawable.ic_more_vert_white_24dp)

                        if (familyMenuItem != null)
                            familyMenuItem!!.setIcon(R.drawable.ic_widgets_black_24dp)

                        userPreferences.setFamilyAppsClicked(true)
                    }
                } catch (ignore: Exception) {
                }

            }

            R.id.remove_ad2 -> {
                Analytics.getInstance().logEvent("home_removeads2_click", null)
                Analytics.getInstance().logEvent("adfree_icon_click2", null)
                // A stored price with no ad-free purchase leads to the doubled-price dialog.
                // Otherwise, or if computing that price throws, the billing dialog is shown
                // instead.
                if (!userPreferences.getAdFreePrice()
                        .isEmpty() && !userPreferences.isAdFree()
                ) {
                    try {
                        showDoubledPrice()
                    } catch (ignore: Exception) {
                        showDefaultDialog()
                    }

                } else showDefaultDialog()
            }

            R.id.remove_ad -> {
                Analytics.getInstance().logEvent("adfree_icon_click", null)
                Analytics.getInstance().logEvent("home_removeads_click", null)

                // Unlike remove_ad2, this item also resets its reminder icon and clears the new
                // and highlighted flags before opening the same dialogs.
                if (removeAdMenuItem != null)
                    removeAdMenuItem!!.setIcon(R.drawable.ic_facebook_remove_ad_white)

                if (userPreferences.isRemoveAdNew()) userPreferences.setRemoveAdClicked(true)

                if (userPreferences.isRemoveAdHighlighted()) userPreferences.setRemoveAdHighlighted(false)

                if (!userPreferences.getAdFreePrice()
                        .isEmpty() && !userPreferences.isAdFree()
                ) {
                    try {
                        showDoubledPrice()
                    } catch (ignore: Exception) {
                        showDefaultDialog()
                    }

                } else showDefaultDialog()
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // The overflow icon is first chosen at once from the launch count and the hint flag. The
        // delayed block below repeats that choice and, on the first qualifying resume, marks the
        // hint as shown, so later resumes get the plain icon.
        if (userPreferences.getLaunchCount() >= 3) {
            if (!userPreferences.isMenuHintShown()) {
                toolbar!!.overflowIcon =
                    this.resources.getDrawable(R.drawable.ic_more_redpoint_24dp)
            } else toolbar!!.overflowIcon =
                this.resources.getDrawable(R.drawable.ic_more_vert_white_24dp)
        } else toolbar!!.overflowIcon =
            this.resources.getDrawable(R.drawable.ic_more_vert_white_24dp)

        // Runs one second later on the toolbar's thread; if onCreateOptionsMenu has not run by
        // then, familyItem and removeAdItem are null and setIconSafely skips them.
        toolbar!!.postDelayed({
            val time = System.currentTimeMillis()
            if (userPreferences.getLaunchCount() >= 3) {
                if (!userPreferences.isMenuHintShown()) {
                    toolbar!!.overflowIcon = resources.getDrawable(R.drawable.ic_more_redpoint_24dp)
                    setIconSafely(familyItem, R.drawable.ic_widgets_red_24dp)
                    userPreferences.setMenuHintShown(true)
                } else {
                    toolbar!!.overflowIcon =
                        resources.getDrawable(R.drawable.ic_more_vert_white_24dp)
                    setIconSafely(familyItem, R.drawable.ic_widgets_black_24dp)
                }
            } else {
                toolbar!!.overflowIcon =
                    resources.getDrawable(R.drawable.ic_more_vert_white_24dp)
                setIconSafely(familyItem, R.drawable.ic_widgets_black_24dp)
            }

            // These checks repeat the reminder logic of onCreateOptionsMenu. Each sets its shown
            // flag, so the first reminder icon appears on only one pass. The plain icon is set
            // first whenever the first reminder was already shown or the second is disabled.
            if (!userPreferences.isAdFree()) {
                if (userPreferences.isFirstAdReminderShown() || !userPreferences.isSecondAdReminderEnabled()) {
                    setIconSafely(removeAdItem, R.drawable.ic_facebook_remove_ad_white)
                }

                if (!(userPreferences.isFirstAdReminderShown()) && userPreferences.getLaunchCount() >= 12 && time - userPreferences.getFirstOpenTime() >= (1000 * 3600 * 24 * 4).toLong()) {
                    setIconSafely(removeAdItem, R.drawable.ic_remove_ad_back_red_24dp)
                    userPreferences.setFirstAdReminderShown(true)
                } else if (userPreferences.isSecondAdReminderEnabled() && userPreferences.getLaunchCount() >= 28 && time - userPreferences.getFirstOpenTime() >= (1000 * 3600 * 24 * 9).toLong()) {
                    setIconSafely(removeAdItem, R.drawable.ic_remove_ad_back_red_24dp)
                    userPreferences.setSecondAdReminderShown(true)
                }
            } else {
                try {
                    if (removeAdItem != null) removeAdItem!!.setVisible(false)
                } catch (ignore: Exception) {
                }

            }
        }, 1000)

        try {
            // Started on every resume; any failure to start it is ignored.
            startService(Intent(this, ClipboardService::class.java))
        } catch (ignored: Exception) {
        }

    }

    class TabSwapGrantedCallback : PermissionHelper.GrantedListener {
        override fun onGranted() {
        }
    }

    class TabSwapDeniedCallback : PermissionHelper.DeniedListener {
        override fun onDenied() {
        }
    }

    class TabIntentGrantedCallback : PermissionHelper.GrantedListener {
        override fun onGranted() {
        }
    }

    class TabIntentDeniedCallback : PermissionHelper.DeniedListener {
        override fun onDenied() {
        }
    }

    /**
     * The stored price is split into currency and number, the number is doubled with BigDecimal
     * and both prices go to AdFreeDialog with commas turned into dots. For "$1.99" the first digit
     * is at index 1, so the symbol is "$" and the dialog gets "$1.99" and "$3.98". For "1,99 €"
     * the last digit is at index 3, so the symbol is " €", the number is "1.99" and the prices are
     * "1.99 €" and "3.98 €".
     */
    private fun showDoubledPrice() {
        val userPrice = userPreferences.getAdFreePrice()

        if (userPrice.isNotEmpty() && !userPreferences.isAdFree()) {
            var isPriceFirst = false
            var firstSpecialCharIndex = 0

            if (!(userPrice[0].isDigit())) {
                isPriceFirst = true
            }

            // Index of the first digit when the currency comes first, otherwise of the last digit
            for (i in 0..userPrice.length - 1) {
                if (userPrice[i].isDigit()) {
                    if (isPriceFirst) {
                        firstSpecialCharIndex = i
                        break
                    }
                    firstSpecialCharIndex = i
                }
            }

            lateinit var currencySymbol: String
            lateinit var priceValue: String
            lateinit var priceValue2: String

            if (isPriceFirst) {
                currencySymbol = userPrice.substring(0, firstSpecialCharIndex)
                priceValue = userPrice.substring(firstSpecialCharIndex)
                // priceValue ends up as the whole stored price with commas as dots, currency
                // included, while priceValue2 holds only the number.
                priceValue2 = priceValue.replace(",", ".")
                priceValue = userPrice.replace(",", ".")
            } else {
                currencySymbol = userPrice.substring(firstSpecialCharIndex + 1)
                priceValue = userPrice.substring(0, firstSpecialCharIndex + 1)
                priceValue2 = priceValue.replace(",", ".")
                priceValue = userPrice.replace(",", ".")
            }

            // BigDecimal throws NumberFormatException when the number part is not a single
            // decimal, for example "1.234.56" from a grouped price or a string with no digits at
            // all; both callers catch it and fall back to the billing dialog.
            priceValue2 = BigDecimal(priceValue2).multiply(BigDecimal(2)).toString()

            if (isPriceFirst)
                AdFreeDialog(this).showAdFreeDialog(priceValue, "$currencySymbol$priceValue2")
            else
                AdFreeDialog(this).showAdFreeDialog(priceValue, "$priceValue2$currencySymbol")
        }
    }

    private fun showDefaultDialog() {
        BillingManager(this).showBillingDialog(null)
    }

    companion object {
        /**
         * Tab 0 is the link download screen and tab 1 is the downloading list.
         */
        const val DEFAULT_TAB_INDEX = 0

        private var instance: FilesActivity? = null

        /**
         * Returns null before any instance is created and after the current one is destroyed.
         */
        fun getInstance(): FilesActivity? {
            return instance
        }
    }
}
