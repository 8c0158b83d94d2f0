/*
 * Shows a fading logo for 1200 ms, then opens MainActivity, passing on any "url" extra, and asks
 * ad slots to preload. A launcher relaunch into a task that already has other activities finishes
 * at once instead.
 */
package polaris.downloader

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import polaris.ad.adapters.AdLoader
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class SplashActivity : AppCompatActivity() {
    private lateinit var logoView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A MAIN/LAUNCHER intent while this is not the task root means the app's task is already
        // running, so no second splash is shown; MainActivity is started only when a "url" extra
        // came with it.
        if (!isTaskRoot) {
            val launchIntent: Intent? = intent
            if (launchIntent != null && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && launchIntent.action == Intent.ACTION_MAIN) {
                val newIntent = Intent(this, MainActivity::class.java)
                if (launchIntent.getStringExtra("url") != null) {
                    newIntent.putExtra("url", launchIntent.getStringExtra("url"))
                    startActivity(newIntent)
                }
                finish()
                // Returning here skips the layout and the timer, so a finished splash never starts
                // MainActivity again later.
                return
            }
        }

        setContentView(R.layout.activity_splashactivity)
        logoView = findViewById(R.id.logo)
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.logo_alpha)
        logoView.startAnimation(anim)
        Handler().apply {
            // The settings timestamp is reset to 0 before the delayed start is posted; it runs
            // inside apply but does not touch the Handler.
            BrowserApp.getInstance()?.settings?.setTimestamp(0L)
            // After 1200 ms MainActivity starts with any "url" extra, and the splash finishes so
            // Back does not return to it.
            postDelayed({
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                if (getIntent()?.getStringExtra("url") != null) {
                    intent.putExtra("url", getIntent()?.getStringExtra("url"))
                }
                startActivity(intent)
                finish()
            }, 1200)
        }

        BrowserApp.getInstance()?.let {
            // Preloading runs only when hasSettings() is false. Home native and interstitial need
            // launchCount of at least 1, while downloads native preloads on every such launch.
            if (!it.hasSettings()) {
                if ((it.settings?.launchCount ?: 0) >= 1) {
                    AdLoader.getInstance("slot_home_native", this).preloadAds(this)
                    AdLoader.getInstance("slot_muti_insterstitial", this).preloadAds(this)
                }
                AdLoader.getInstance("slot_downloads_native", this).preloadAds(this)
            }
        }

        // Fetches the loader for each of the three slots whatever branch ran above; no preload is
        // requested here.
        AdLoader.getInstance("slot_home_native", this)
        AdLoader.getInstance("slot_downloads_native", this)
        AdLoader.getInstance("slot_muti_insterstitial", this)
    }
}
