/*
 * Base activity that applies the user's chosen language to each subclass by wrapping the base
 * context before it is attached, and keeps a visibility flag. The flag starts true, is set true in
 * onResume and false in onStop, so isVisible reports false only between a stop and the next
 * resume.
 */
package polaris.downloader.base;

import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import polaris.downloader.download.DownloadConfig;
import polaris.downloader.utils.AppUtils;

public class BaseActivity extends AppCompatActivity {
  boolean visible = true;

  public boolean isVisible() {
    return visible;
  }

  @Override protected void attachBaseContext(Context newBase) {
    // Index 0 selects the default language, any other index one from the configured list.
    super.attachBaseContext(
        (AppUtils.settingsFor(newBase).getLanguageIndex() == 0) ? AppUtils.wrapContext(newBase, AppUtils.defaultLocale())
            : AppUtils.wrapContext(newBase,
                DownloadConfig.LANGUAGES.get(AppUtils.settingsFor(newBase).getLanguageIndex())));
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  // Persistent state is intentionally not saved.
  @Override public void onSaveInstanceState(Bundle outState,
      PersistableBundle outPersistentState) {
  }

  @Override protected void onResume() {
    super.onResume();
    visible = true;
  }

  /**
   * The flag is cleared in onStop rather than onPause, so an activity that is paused but still
   * partly shown counts as visible.
   */
  @Override protected void onStop() {
    super.onStop();
    visible = false;
  }
}
