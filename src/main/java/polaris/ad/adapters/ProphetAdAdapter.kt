/*
 * Serves an in-house ad from a list of ProphetSrcBean entries kept per placement. loadAd must run
 * first: it fetches the placement's list from AdExtensionHub at most once a day and otherwise
 * reads the copy cached in ProphetSrcStore. It takes the first entry into bean and reports either
 * loaded or "none" to the listener. inflateView then binds that entry into the layout named by the
 * AdConfig and wires a click handler that opens the app, its store page or a web link and logs a
 * click. It also drops the entry from the stored list, so the next load picks a different one.
 */
package polaris.ad.adapters

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ads.AdConfig
import app.ad.interstitial.AdAdapterListener
import app.analytics.AnalyticsLogger
import extension.AdExtensionHub
import polaris.bean.ProphetSrcBean
import prophet.ProphetSrcStore
import prophet.SpUtils

class ProphetAdAdapter(context: Context, slot: String, placement: String) : AdItem(slot, placement) {
    /**
     * Set only by a successful loadAd; calling inflateView before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bean: ProphetSrcBean
    override fun inflateView(context: Context, config: AdConfig): View {
        val inflater = LayoutInflater.from(context)
        val adView: View = inflater.inflate(config.layoutId, null)
        val callToActionView = adView.findViewById<TextView>(config.callToActionTextId)
        // Layouts without a call-to-action view skip this step; an empty button text falls back to
        // "GO".
        if (callToActionView != null) {
            if (!TextUtils.isEmpty(bean.button)) {
                callToActionView.text = bean.button
            } else {
                callToActionView.text = "GO"
            }
        }
        adView.setOnClickListener { v ->
            var hasApp = false
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves hasApp false; a null or empty pkg is treated the same way.
            if (bean.pkg != null && !bean.pkg.isEmpty()) {
                try {
                    val packageInfo =
                        context.packageManager.getPackageInfo(bean.pkg, 0)
                    if (packageInfo != null) {
                        hasApp = true
                    }
                } catch (ignored: PackageManager.NameNotFoundException) {
                }
            }
            // Type "app" opens the installed app or else its store page, and "web" opens
            // bean.link; any other type opens nothing, but the click is still logged below.
            if (bean.type.equals("app")) {
                if (hasApp) {
                    val pkg = bean.pkg
                    val pm = context.packageManager
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_INFO)
                    intent.setPackage(pkg)
                    // Prefer an INFO activity, fall back to the launcher activity
                    var resolveInfos =
                        pm.queryIntentActivities(intent, 0)
                    if (resolveInfos == null || resolveInfos.size <= 0) {
                        intent.removeCategory(Intent.CATEGORY_INFO)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.setPackage(pkg)
                        resolveInfos = pm.queryIntentActivities(intent, 0)
                    }
                    var launchIntent: Intent? = null
                    if (resolveInfos != null && resolveInfos.size > 0) {
                        // The copy is made explicit with the class of the first matching activity
                        // and gets FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
                        // non-Activity context needs.
                        launchIntent = Intent(intent)
                        launchIntent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        launchIntent.setClassName(
                            resolveInfos[0].activityInfo.packageName,
                            resolveInfos[0].activityInfo.name
                        )
                    }
                    // Without an INFO or launcher activity there is nothing to open.
                    if (launchIntent != null) context.startActivity(launchIntent)
                } else {
                    var storeIntent: Intent
                    // The referrer carries URL-encoded "=" (%3D) and "&" (%26); with prefix "fb"
                    // and slot "slot_home_native" it reads
                    // utm_source%3Dfbslot_home_native%26utm_campaign%3Dfbslot_home_native.
                    try {
                        storeIntent = Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + bean.pkg +
                                        "&referrer=utm_source%3D" + AdLoader.getSettings().prefix + slot
                                        + "%26utm_campaign%3D" + AdLoader.getSettings().prefix + slot
                            )
                        )
                        storeIntent.setPackage("com.android.vending")
                        context.startActivity(storeIntent)
                    } catch (anfe: ActivityNotFoundException) {
                        // When no Play Store app handles the market URI, the same package is
                        // opened as a web page; a failure there is swallowed.
                        try {
                            storeIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + bean.pkg)
                            )
                            context.startActivity(storeIntent)
                        } catch (e: Exception) {
                        }
                    }
                }
            } else if (bean.type.equals("web")) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bean.link)))
            }
            AnalyticsLogger.sharedInstance.logEvent(
                AdLoader.getSettings().prefix + slot + "_click_prophet"
            )
        }
        (adView.findViewById<View>(config.titleId) as TextView).setText(bean.title)
        (adView.findViewById<View>(config.bodyId) as TextView).setText(bean.desprion)
        val iconView = adView.findViewById<View>(config.iconId)
        val imageView = adView.findViewById<View>(config.imageId)
        // When icon and image share one view id, only the icon is drawn, so the image cannot
        // overwrite it; an id of 0 or less never counts as shared.
        if (config.iconId > 0 && config.iconId == config.imageId) {
            if (iconView != null) {
                bean.showInImageView(iconView as ImageView?, bean.icon)
            }
        } else {
            if (imageView != null) {
                bean.showInImageView(imageView as ImageView?, bean.image)
            }
            if (iconView != null) {
                bean.showInImageView(iconView as ImageView?, bean.icon)
            }
        }
        // Remove the shown entry from the slot's cached list
        val store = ProphetSrcStore.getInstance()
        // Entries are matched by pkg, so only the first entry with the same package is removed;
        // the loop stops right after the removal, so it does not go on iterating a list it has
        // just changed.
        val srcList = store.getSlotProphetSrcList(placement)
        for (src in srcList) {
            if (bean.pkg.equals(src.pkg)) {
                srcList.remove(src)
                store.saveSlotProphetSrcList(placement, srcList)
                break
            }
        }
        return adView
    }

    protected override fun onTimeout() {
        // Reports the timeout as error code "TIME_OUT" when a listener is set.
        listener?.onAdError("TIME_OUT")
    }

    override fun getAdSource(): IAdAdapter.AdSource {
        return IAdAdapter.AdSource.prophet
    }

    override fun getTag(): String {
        return "pp"
    }

    override fun loadAd(context: Context, batchSize: Int, listener: AdAdapterListener?) {
        startTime = System.currentTimeMillis()
        this.listener = listener
        beginLoad()
        val curTime = System.currentTimeMillis()
        // The list for a placement is fetched at most once a day. A missing timestamp reads as 0,
        // so the first load always fetches.
        val refreshInterval: Long = DateUtils.DAY_IN_MILLIS
        val adList: List<ProphetSrcBean>?
        if (curTime - SpUtils.getInstance()
                .getLong(placement + "SlotAdRefresh", 0L) > refreshInterval
        ) {
            // The fetched list and the new timestamp are stored even when the fetch returns null
            // or empty, so that result stands until the next day's refresh.
            adList = AdExtensionHub.getInstance().fetchProphetSrcList()
            ProphetSrcStore.getInstance().saveSlotProphetSrcList(placement, adList)
            SpUtils.getInstance()
                .putLong(placement + "SlotAdRefresh", System.currentTimeMillis())
        } else {
            adList = ProphetSrcStore.getInstance()
                .getSlotProphetSrcList(placement)
        }
        // Only the first entry is used; since inflateView removes each shown entry, repeated loads
        // walk through the cached list in order.
        if (adList != null && adList.size > 0) {
            bean = adList[0]
            bean.preload(bean.icon)
            bean.preload(bean.image)
            loadedTime = System.currentTimeMillis()
            this.listener?.onAdLoaded(this@ProphetAdAdapter)
            finishLoad()
            startTime = 0L
        } else {
            this.listener?.onAdError("none")
            finishLoad()
            startTime = 0L
        }
    }
}
