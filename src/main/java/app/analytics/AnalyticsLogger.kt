/*
 * Sends events to Firebase Analytics through one shared logger, either under the given name or
 * with a suffix picked from the ad's type. The FirebaseAnalytics instance sits in the companion
 * and is built from AdLoader.getContext() the first time the companion is touched, so AdLoader
 * needs a context before sharedInstance or any log call. logAdEvent also keeps a running show
 * count in SpUtils under "admob_show_num" for types that AdLoader.isAdmobType accepts. The
 * constructor is private, so callers reach the logger only through sharedInstance.
 */
package app.analytics

import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Objects
import polaris.ad.adapters.AdLoader
import polaris.ad.adapters.IAdAdapter
import prophet.ProphetSrcStore
import prophet.SpUtils

class AnalyticsLogger private constructor() {
    fun logEvent(event: String, params: Bundle = Bundle()){
        analytics.logEvent(event, params)
    }

    /**
     * The first group that contains the type picks the suffix: for example, event "show" with type
     * "vg_banner" logs "show_vungle", while a type in no group logs "show_other".
     */
    fun logAdEvent(ad: IAdAdapter, event: String) {
        if ("adm" == ad.getAdType() || "ab_interstitial" == ad.getAdType() || "ab_banner" == ad.getAdType() || "adm_reward" == ad.getAdType()) {
            analytics.logEvent(event + "_admob", Bundle())
        } else if ("vg_interstitial" == ad.getAdType() || "vg" == ad.getAdType() || "vg_reward" == ad.getAdType() || "vg_banner" == ad.getAdType()) {
            analytics.logEvent(event + "_vungle", Bundle())
        } else if ("adm_h" == ad.getAdType() || "ab_interstitial_h" == ad.getAdType()) {
            analytics.logEvent(event + "_admob_h", Bundle())
        } else if ("adm_m" == ad.getAdType() || "ab_interstitial_m" == ad.getAdType()) {
            analytics.logEvent(event + "_admob_m", Bundle())
        } else if ("pp" == ad.getAdType()) {
            analytics.logEvent(event + "_prophet", Bundle())
        } else {
            analytics.logEvent(event + "_other", Bundle())
        }
        Objects.requireNonNull(ProphetSrcStore.getInstance())
        val knownTypes: HashSet<String> = AdLoader.knownAdTypes
        // The key is non-empty only for types that AdLoader.isAdmobType accepts, so other types
        // skip the counter block entirely.
        val countKey = if (AdLoader.isAdmobType(ad.getAdType())) "admob_show_num" else ""
        if (!TextUtils.isEmpty(countKey)) {
            var storedKey = ""
            if (AdLoader.isAdmobType(ad.getAdType())) storedKey = "admob_show_num"
            // Reads the stored count, defaulting to 0, then adds one and writes it back, so a
            // stored 4 becomes 5.
            var showCount = if (TextUtils.isEmpty(storedKey)) 0L else SpUtils.getInstance()
                .getLong(storedKey, 0L)
            showCount++
            SpUtils.getInstance().putLong(countKey, showCount)
        }
    }

    /**
     * For example, ("open", "screen", "home") logs event "open" with the single string parameter
     * screen=home.
     */
    fun logEventWithParam(event: String, key: String, value: String) {
        val params = Bundle()
        params.putString(key, value)
        analytics.logEvent(event, params)
    }

    /**
     * Builds a new formatter on each call and gives two-digit month and day with a colon, so month
     * 7, day 3 gives "07:03".
     */
    fun getDateKey() = SimpleDateFormat("MM:dd").run {
        format(Date(System.currentTimeMillis()))
    }
    
    companion object {
        /**
         * Created once, when the companion is first used, from AdLoader.getContext().
         */
        private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(AdLoader.getContext())

        @Volatile
        private var instance: AnalyticsLogger? = null

        @JvmStatic
        val sharedInstance: AnalyticsLogger
            get() {
                // Creates the logger on the first read; every later read returns that same object.
                if (instance == null) {
                    instance = AnalyticsLogger()
                }
                return instance!!
            }
    }
}
