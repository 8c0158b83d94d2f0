package polaris.downloader

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.injection.AppComponent
import app.injection.AppComponent2
import app.injection.AppModule
import app.utils.RemoteConfig
import ads.AdConfig
import ads.CacheEntry
import ads.NetworkFilter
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
    @get:JvmName("settingsRef")
    var settings: AppPreferences? = null
    var listener: Logger? = null

    fun getSettings(): AppPreferences? = settings

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
        Schedulers.from(Executors.newSingleThreadExecutor())
        component = AppComponent2.builder()
            .appModule(AppModule(this, BuildTypeProvider(BuildType.RELEASE)))
            .build()
        (component as AppComponent2).injectBrowserApp(this)
        DownloadManager.getInstance().init(this)
        // Failures in clipboard start, remote config or ad setup are swallowed so startup
        // continues.
        try {
            Thread(ClipboardStarter(this)).start()
            RemoteConfig.activate()
            initAds()
        } catch (ignored: Exception) {
        }
        // Errors RxJava cannot deliver would otherwise go to the thread's uncaught exception
        // handler. Here they are dropped.
        RxJavaPlugins.setErrorHandler(ErrorSink)
        SessionHelper.instance().start()
        if (settings != null && settings!!.isFirstRun) {
            settings?.lastLaunchTime = System.currentTimeMillis()
            settings?.firstRunDone = true
        }
        if (settings != null && settings!!.isRateShown) {
            if (System.currentTimeMillis() - settings!!
                    .firstOpenTime >= 86400000
            ) {
                settings?.isDailyPromptEnabled = false
            }
        }
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())
    }

    override fun attachBaseContext(base: Context) {
        // Language index 0 means the device default locale. Any other index selects from
        // DownloadConfig.locales.
        locale = AppUtils.defaultLocale()
        super.attachBaseContext(
            AppUtils.wrapContext(
                base,
                if (AppUtils.settingsFor(base).languageIndex == 0) locale else DownloadConfig.locales[AppUtils.settingsFor(
                    base
                ).languageIndex]
            )
        )
    }

    /**
     * Returns true only when settings exist and ads are disabled.
     */
    fun hasSettings(): Boolean {
        return settings != null && settings!!.isAdFree
    }

    fun getConfig(): Config = Config

    /**
     * Remote ad settings. Ad level 0 turns off the gallery and player ads; it is 1 unless remote
     * config gives "ad_level".
     */
    object Config {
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
        val builder = NetworkFilter.NetworkFilterBuilder()
        builder.requireConfigured("YOUR_APP_KEY")
        builder.withKey("YOUR_ADMOB_APP_ID")
        builder.withTitle("fb")
        AdLoader.setStatsEnabled(true)
        val source: AdLoader.AdConfigSource = object : AdLoader.AdConfigSource {
            override fun isPlacementDisabled(placement: String): Boolean {
                return settings != null && settings!!.isAdFree
            }

            // Entries are separated by ';' and have the form a:b[:timeout[:cachesize]]. Spaces, CR
            // and LF are stripped first. Entries with fewer than two fields are skipped.
            override fun getConfigs(placement: String): List<CacheEntry> {
                val value = RemoteConfig.getString(placement)
                var configs = ArrayList<CacheEntry>()
                if (TextUtils.isEmpty(value)) {
                    return configs
                }
                configs = ArrayList()
                val valuelist = ";".toPattern().split(
                    value.replace(" ".toRegex(), "").replace("\r".toRegex(), "").replace(
                        "\n".toRegex(),
                        ""
                    )
                )
                for (v in valuelist) {
                    val list = ":".toPattern().split(v)
                    if (list != null && list.size >= 2) {
                        var timeout = 0
                        if (list.size >= 3) {
                            try {
                                timeout = Integer.valueOf(list[2])
                            } catch (e: Exception) {
                            }
                        }
                        // A missing, unparsable or non-positive timeout becomes 45*60 = 2700.
                        if (timeout <= 0) {
                            timeout = 45 * 60
                        }
                        var cachesize = -1
                        if (list.size == 4) {
                            try {
                                cachesize = Integer.valueOf(list[3])
                            } catch (e: Exception) {
                            }
                        }
                        // -1 means no cache size was given, so the three-argument CacheEntry is
                        // used.
                        if (cachesize == -1) {
                            configs.add(CacheEntry(list[0], list[1], timeout))
                        } else {
                            configs.add(CacheEntry(list[0], list[1], timeout, cachesize))
                        }
                    }
                }
                return configs
            }
        }
        AdLoader.init(source, this, builder.build())
        val homeAdConfig =
            AdConfig.AdConfigBuilder(R.layout.home_native_ad_dark)
        homeAdConfig.withWidth(R.id.ad_title)
        homeAdConfig.withMaxRetries(R.id.ad_subtitle_text)
        homeAdConfig.withPriority(R.id.ad_icon_image)
        homeAdConfig.withCacheSize(R.id.ad_cover_image)
        homeAdConfig.withPlacement(R.id.ad_adm_mediaview)
        homeAdConfig.withTimeout(R.id.ad_cta_text)
        homeAdConfig.withRefreshInterval(R.id.ad_cta_btn)
        homeAdConfig.withBatchSize(R.id.ad_choices_container)
        homeAdConfig.withLoadLimit(R.id.iv_ad_choices)
        homeAdConfig.withFlags(R.id.ad_flag)
        homeAdConfig.withBannerType(R.id.cover_layout)
        val homeConfig = homeAdConfig.build()
        val downloadAdConfig =
            AdConfig.AdConfigBuilder(R.layout.nativead_layout)
        downloadAdConfig.withWidth(R.id.ad_title)
        downloadAdConfig.withMaxRetries(R.id.ad_subtitle_text)
        downloadAdConfig.withCacheSize(R.id.ad_cover_image)
        downloadAdConfig.withPlacement(R.id.ad_adm_mediaview)
        downloadAdConfig.withPriority(R.id.ad_icon_image)
        downloadAdConfig.withTimeout(R.id.ad_cta_text)
        downloadAdConfig.withRefreshInterval(R.id.ad_cta_btn)
        downloadAdConfig.withBatchSize(R.id.ad_choices_container)
        downloadAdConfig.withLoadLimit(R.id.iv_ad_choices)
        downloadAdConfig.withFlags(R.id.ad_flag)
        val downloadListConfig = downloadAdConfig.build()
        // Both slots share the same view ids. Only the home config also sets cover_layout as
        // banner type.
        AdLoader.registerConfig("slot_home_native", homeConfig)
        AdLoader.registerConfig("slot_downloads_native", downloadListConfig)
    }

    companion object {
        @JvmField
        val STATE_IDLE = 0

        private var component: AppComponent? = null

        @get:JvmName("requireAppComponent")
        val appComponent: AppComponent
            get() = component!!

        @JvmStatic
        fun getAppComponent(): AppComponent? = component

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
        var debuggable = true

        @JvmStatic
        fun isColdStart(): Boolean = debuggable

        @JvmStatic
        fun setColdStart(coldStart: Boolean) {
            debuggable = coldStart
        }

        @get:JvmName("readyFlag")
        @set:JvmName("updateReadyFlag")
        var ready = false

        @JvmStatic
        fun isReady(): Boolean = ready

        @JvmStatic
        fun setReady(value: Boolean) {
            ready = value
        }

        @JvmStatic
        lateinit var locale: Locale
            private set
    }
}
