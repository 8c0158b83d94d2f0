package polaris.downloader.browser.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import polaris.downloader.BrowserApp
import polaris.downloader.base.BaseActivity
import preferences.AppPreferences
import app.utils.ThemeUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Applies the stored theme before any views are created, and restarts itself when the theme or the
 * restart setting changes.
 */
abstract class ThemableBrowserActivity : BaseActivity() {

    private var currentTheme: Int = 0
    @JvmField
    protected var preferences: AppPreferences? = null
    private var awaitingFocus: Boolean = false  // Whether we're waiting for onWindowFocusChanged(true).
    private var initialSetting: Boolean = false

    /**
     * Sets the status bar to black or to the theme's status bar color, depending on the preferences.
     */
    private fun applyStatusBarColor() {
        if (preferences!!.getUseBlackStatusBar()) {
            window.statusBarColor = Color.BLACK
        } else {
            window.statusBarColor = ThemeUtils.getThemeColor(this, android.R.attr.statusBarColor)
        }
    }

    fun getPreferences(): AppPreferences? {
        return preferences
    }

    /**
     * Determines the theme of the Activity before the view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must run before super.onCreate, or the views are built with the manifest theme.
        // Theme values other than 1 or 2 keep that theme.
        try {
            preferences = BrowserApp.instance?.settings!!
            currentTheme = preferences!!.getUseTheme()
            initialSetting = preferences!!.getRestartSetting()

            if (currentTheme == 1)
                setTheme(R.style.Theme_DarkTheme)
            else if (currentTheme == 2)
                setTheme(R.style.Theme_BlackTheme)
        } catch (exception: Exception) {
        }

        super.onCreate(savedInstanceState)

        applyStatusBarColor()
    }

    /**
     * Checks if the theme or the restart setting was changed. If it was, the activity is restarted.
     */
    override fun onResume() {
        super.onResume()

        applyStatusBarColor()

        // Makes onWindowFocusRestored fire once, on the first focus gain after this resume.
        this.awaitingFocus = true

        val theme = preferences!!.getUseTheme()
        val setting = preferences!!.getRestartSetting()

        // Compares against the values read in onCreate. A change relaunches the same activity
        // class so the new theme takes effect.
        if (currentTheme != theme || initialSetting != setting) {
            finish()
            startActivity(Intent(this@ThemableBrowserActivity, this.javaClass))
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && this.awaitingFocus) {
            this.awaitingFocus = false

            onWindowFocusRestored()
        }
    }

    /**
     * Called when the window has focus after being created or resumed.
     */
    protected open fun onWindowFocusRestored() {}

}
