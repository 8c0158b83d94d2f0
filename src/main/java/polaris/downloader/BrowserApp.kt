/*
 * Sets up process-wide services when the app starts. attachBaseContext picks the locale first.
 * onCreate then initialises Firebase, builds the AppComponent and injects this app, and starts the
 * download manager, a clipboard thread, remote config and the ad loader. It also installs an
 * RxJava error sink and updates the first-run and rating flags. The companion holds the current
 * instance, the component, a ready flag and the chosen locale for code that has no context.
 * initAds turns remote config strings into CacheEntry lists for each ad placement and registers
 * the native ad layouts for two slots.
 */
package polaris.downloader

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.injection.AppComponent
import app.injection.AppComponentImpl
import app.injection.AppModule
import app.utils.RemoteConfig
import ads.AdConfig
import ads.CacheEntry
import ads.AdSettings
import buildtype.BuildTypeProvider
import com.google.firebase.FirebaseApp
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import logging.Logger
import polaris.ad.adapters.AdLoader
import polaris.downloader.device.BuildType
import polaris.downloader.download.DownloadConfig
import polaris.downloader.download.DownloadManager
import polaris.downloader.utils.AppUtils
import polaris.downloader.view.SessionHelper
import preferences.AppPreferences
import java.util.Locale
import java.util.concurrent.Executors
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * The main application class that holds strong references for the singletons for this app.
 */
class BrowserApp constructor() : Application() {
    /**
     * Nullable; each read in this class checks for null first, and a null value counts as not
     * ad-free.
     */
    @get:JvmName("settingsRef")
    var settings: AppPreferences? = null
    var logger: Logger? = null

    /**
     * The property getter is renamed to settingsRef on the JVM, so this explicit getSettings()
     * does not clash with it.
     */
    fun getSettings(): AppPreferences? = settings

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, so the companion's getInstance() works for the steps that
        // follow.
        instance = this
        FirebaseApp.initializeApp(this)
        Schedulers.from(Executors.newSingleThreadExecutor())
        component = AppComponentImpl.builder()
            .appModule(AppModule(this, BuildTypeProvider(BuildType.RELEASE)))
            .build()
        component!!.injectBrowserApp(this)
        DownloadManager.getInstance().init(this)
        // Any exception from starting the clipboard thread, from RemoteConfig.activate or from
        // initAds is swallowed, so the rest of onCreate still runs; a throw in
        // RemoteConfig.activate also skips initAds.
        try {
            Thread(ClipboardStarter(this)).start()
            RemoteConfig.activate()
            initAds()
        } catch (ignored: Exception) {
        }
        RxJavaPlugins.setErrorHandler(ErrorSink)
        SessionHelper.instance().start()
        if (settings != null && settings!!.isFirstRun) {
            settings?.lastLaunchTime = System.currentTimeMillis()
            settings?.firstRunDone = true
        }
        // Once the rating prompt has been shown, the daily prompt is turned off after 86400000 ms
        // (24 hours) have passed since the first open.
        if (settings != null && settings!!.isRateShown) {
            if (System.currentTimeMillis() - settings!!
                    .firstOpenTime >= 86400000
            ) {
                settings?.isDailyPromptEnabled = false
            }
        }
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())
    }

    /**
     * Runs before onCreate, so locale is set before any other code here reads it. Example:
     * languageIndex 2 wraps the context with DownloadConfig.LANGUAGES[2].
     */
    override fun attachBaseContext(base: Context) {
        // Language index 0 means the device default locale. Any other index selects from
        // DownloadConfig.LANGUAGES.
        locale = AppUtils.defaultLocale()
        super.attachBaseContext(
            AppUtils.wrapContext(
                base,
                if (AppUtils.settingsFor(base).languageIndex == 0) locale else DownloadConfig.LANGUAGES[AppUtils.settingsFor(
                    base
                ).languageIndex]
            )
        )
    }

    fun hasSettings(): Boolean {
        return settings != null && settings!!.isAdFree
    }

    fun getConfig(): Config = Config

    /**
     * Remote ad settings. Ad level 0 turns off the gallery and player ads; it is 1 unless remote
     * config gives "ad_level".
     */
    object Config {
        /**
         * toIntOrNull maps "0" to 0, while "", "2a" or a missing key give the default 1.
         */
        fun getAdLevel(): Int = RemoteConfig.getString("ad_level").toIntOrNull() ?: 1
    }

    /**
     * Error handler that ignores the errors passed to it.
     */
    private object ErrorSink : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {}
    }

    /**
     * Configures the ad loader and the native ad layouts.
     */
    private fun initAds() {
        val builder = AdSettings.AdSettingsBuilder()
        builder.withAppKey("YOUR_APP_KEY")
        builder.withAdmobAppId("YOUR_ADMOB_APP_ID")
        builder.withPrefix("fb")
        AdLoader.setStatsEnabled(true)
        // The placement name is ignored and settings is read at call time, so every placement is
        // disabled as soon as the user is ad-free.
        val source: AdLoader.AdConfigSource = object : AdLoader.AdConfigSource {
            override fun isPlacementDisabled(placement: String): Boolean {
                return settings != null && settings!!.isAdFree
            }

            // The placement's remote value lists entries split by ";" after all spaces, CR and LF
            // are removed, and each entry holds ":"-separated fields. Example: "a:b:600;c:d" gives
            // CacheEntry("a", "b", 600) and CacheEntry("c", "d", 2700).
            override fun getConfigs(placement: String): List<CacheEntry> {
                val value = RemoteConfig.getString(placement)
                var configs = ArrayList<CacheEntry>()
                if (TextUtils.isEmpty(value)) {
                    return configs
                }
                configs = ArrayList()
                val entries = ";".toPattern().split(
                    value.replace(" ".toRegex(), "").replace("\r".toRegex(), "").replace(
                        "\n".toRegex(),
                        ""
                    )
                )
                for (entry in entries) {
                    val fields = ":".toPattern().split(entry)
                    // Entries with fewer than two fields, such as an empty one between two ";",
                    // are skipped.
                    if (fields != null && fields.size >= 2) {
                        var timeout = 0
                        if (fields.size >= 3) {
                            try {
                                timeout = Integer.valueOf(fields[2])
                            } catch (e: Exception) {
                            }
                        }
                        // A missing, non-numeric, zero or negative third field becomes 45 * 60 =
                        // 2700.
                        if (timeout <= 0) {
                            timeout = 45 * 60
                        }
                        var cacheSize = -1
                        // The fourth field is read only when there are exactly four fields; a
                        // value of -1 or a non-number uses the constructor without a cache size.
                        if (fields.size == 4) {
                            try {
                                cacheSize = Integer.valueOf(fields[3])
                            } catch (e: Exception) {
                            }
                        }
                        if (cacheSize == -1) {
                            configs.add(CacheEntry(fields[0], fields[1], timeout))
                        } else {
                            configs.add(CacheEntry(fields[0], fields[1], timeout, cacheSize))
                        }
                    }
                }
                return configs
            }
        }
        AdLoader.init(source, this, builder.build())
        val homeAdConfig =
            AdConfig.AdConfigBuilder(R.layout.home_native_ad_dark)
        homeAdConfig.withTitleId(R.id.ad_title)
        homeAdConfig.withBodyId(R.id.ad_subtitle_text)
        homeAdConfig.withIconId(R.id.ad_icon_image)
        homeAdConfig.withImageId(R.id.ad_cover_image)
        homeAdConfig.withMediaViewId(R.id.ad_adm_mediaview)
        homeAdConfig.withCallToActionTextId(R.id.ad_cta_text)
        homeAdConfig.withCallToActionButtonId(R.id.ad_cta_btn)
        homeAdConfig.withOptionsViewId(R.id.ad_choices_container)
        homeAdConfig.withOptionsIconId(R.id.iv_ad_choices)
        homeAdConfig.withAdFlagId(R.id.ad_flag)
        homeAdConfig.withMediaGroupId(R.id.cover_layout)
        val homeConfig = homeAdConfig.build()
        val downloadAdConfig =
            AdConfig.AdConfigBuilder(R.layout.nativead_layout)
        downloadAdConfig.withTitleId(R.id.ad_title)
        downloadAdConfig.withBodyId(R.id.ad_subtitle_text)
        downloadAdConfig.withImageId(R.id.ad_cover_image)
        downloadAdConfig.withMediaViewId(R.id.ad_adm_mediaview)
        downloadAdConfig.withIconId(R.id.ad_icon_image)
        downloadAdConfig.withCallToActionTextId(R.id.ad_cta_text)
        downloadAdConfig.withCallToActionButtonId(R.id.ad_cta_btn)
        downloadAdConfig.withOptionsViewId(R.id.ad_choices_container)
        downloadAdConfig.withOptionsIconId(R.id.iv_ad_choices)
        downloadAdConfig.withAdFlagId(R.id.ad_flag)
        val downloadListConfig = downloadAdConfig.build()
        // Both slots share the same view ids. Only the home config also sets cover_layout as
        // media group.
        AdLoader.registerConfig("slot_home_native", homeConfig)
        AdLoader.registerConfig("slot_downloads_native", downloadListConfig)
    }

    companion object {
        @JvmField
        val STATE_IDLE = 0

        /**
         * Null until onCreate builds it; appComponent throws while it is null, but getAppComponent
         * returns null.
         */
        private var component: AppComponent? = null

        @get:JvmName("requireAppComponent")
        val appComponent: AppComponent
            get() = component!!

        @JvmStatic
        fun getAppComponent(): AppComponent? = component

        /**
         * Written only in onCreate; getInstance() throws if called before that, while getApp()
         * returns null.
         */
        @get:JvmName("instanceRef")
        var instance: BrowserApp? = null
            private set

        @JvmStatic
        fun getInstance(): BrowserApp = instance!!

        @JvmStatic
        fun getApp(): BrowserApp? = instance

        /**
         * True until the first ad of this process has been picked (the cold start).
         */
        @JvmStatic
        var isColdStart = true

        /**
         * The JVM accessors are renamed so that the explicit isReady and setReady below can share
         * this one backing field without a signature clash.
         */
        @get:JvmName("readyFlag")
        @set:JvmName("updateReadyFlag")
        var ready = false

        @JvmStatic
        fun isReady(): Boolean = ready

        @JvmStatic
        fun setReady(value: Boolean) {
            ready = value
        }

        /**
         * Assigned in attachBaseContext; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var locale: Locale
            private set
    }
}
