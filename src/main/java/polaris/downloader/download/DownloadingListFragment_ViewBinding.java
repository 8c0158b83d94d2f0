/*
 * Sets DownloadingListFragment's view fields from a layout and clears them again. The constructor
 * looks up each id under source with findRequiredView and casts the result to the field's type. A
 * missing id or a view of another type fails there, and the message names the field. unbind nulls
 * the same six fields and drops the target, so a second call throws IllegalStateException.
 */
package polaris.downloader.download;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import polaris.downloader.filesmanager.widget.EmptyLayout;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class DownloadingListFragment_ViewBinding implements Unbinder {
  private DownloadingListFragment target;

  public DownloadingListFragment_ViewBinding(DownloadingListFragment target, View source) {
    this.target = target;

    target.mFilesList = Utils.castView(Utils.findRequiredView(source, R.id.file_list, "field 'mFilesList'"),
        R.id.file_list, "field 'mFilesList'", RecyclerView.class);
    target.mEmptyLayout = Utils.castView(Utils.findRequiredView(source, R.id.empty_layout, "field 'mEmptyLayout'"),
        R.id.empty_layout, "field 'mEmptyLayout'", EmptyLayout.class);
    target.facebook=Utils.castView(Utils.findRequiredView(source, R.id.facebook, "field 'facebook'"),
            R.id.facebook, "field 'facebook'", Button.class);
    target.url=Utils.castView(Utils.findRequiredView(source, R.id.url, "field 'url'"),
            R.id.url, "field 'url'", Button.class);
    // The tips field is bound to R.id.browser, not to an id named after the field.
    target.tips=Utils.castView(Utils.findRequiredView(source, R.id.browser, "field 'tips'"),
            R.id.browser, "field 'tips'", LinearLayout.class);
    target.mNativeAdContainer = Utils.castView(Utils.findRequiredView(source, R.id.native_container, "field 'mNativeAdContainer'"), R.id.native_container, "field 'mNativeAdContainer'", CardView.class);
  }

  @Override
  public void unbind() {
    DownloadingListFragment target = this.target;
    // target is null only after an earlier unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFilesList = null;
    target.mEmptyLayout = null;
    target.facebook = null;
    target.url = null;
    target.tips = null;
    target.mNativeAdContainer = null;
  }
}
