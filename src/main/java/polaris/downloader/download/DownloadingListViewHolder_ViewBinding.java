package polaris.downloader.download;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import binding.ViewFinder;

import butterknife.Unbinder;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Binds all thirteen row fields. The string passed with each id names the field in lookup errors.
 */
public class DownloadingListViewHolder_ViewBinding implements Unbinder {

  public DownloadingListViewHolder_ViewBinding(DownloadingListViewHolder target, View source) {
    target.name =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.name, "field 'name'"),
        R.id.name, "field 'name'", TextView.class);
    target.size =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.size, "field 'size'"),
        R.id.size, "field 'size'", TextView.class);

    target.status =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.status, "field 'status'"),
        R.id.status, "field 'status'", TextView.class);
    // The progress id comes from a library's R class, while the holder's @BindView uses the app's
    // R.id.progress. Both must resolve to the same view in the row layout.
    target.progressBar =  ViewFinder.castView(ViewFinder.findRequiredView(source, com.mopub.mobileads.base.R.id.progress, "field 'progressBar'"),
        com.mopub.mobileads.base.R.id.progress, "field 'progressBar'", ProgressBar.class);

    target.statusIcon =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.status_icon, "field 'statusIcon'"),
        R.id.status_icon, "field 'statusIcon'", ImageView.class);

    // As with progress, the icon id here comes from a library R class rather than the app's
    // R.id.icon.
    target.icon = ViewFinder.castView(ViewFinder.findRequiredView(source, com.applovin.sdk.R.id.icon, "field 'icon'"),
        com.applovin.sdk.R.id.icon, "field 'icon'", ImageView.class);

    target.more =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.more, "field 'more'"),
        R.id.more, "field 'more'", ImageView.class);

    target.downloadingState =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.downloding_state, "field 'downloadingState'"),
        R.id.downloding_state, "field 'downloadingState'", RelativeLayout.class);

    target.downloadedState =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.downloaded_state, "field 'downloadedState'"),
        R.id.downloaded_state, "field 'downloadedState'", RelativeLayout.class);

    target.totalSize =  ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.total_size, "field 'totalSize'"),
        R.id.total_size, "field 'totalSize'", TextView.class);
    target.date=ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.date, "field 'date'"),
            R.id.date, "field 'date'", TextView.class);
    target.perioldView=ViewFinder.castView(ViewFinder.findRequiredView(source, R.id.period, "field 'perioldView'"),
            R.id.period, "field 'perioldView'", FrameLayout.class);
    // The time id comes from a library R class, while the holder annotation uses R.id.time.
    target.time_duration = ViewFinder.castView(ViewFinder.findRequiredView(source, com.applovin.sdk.R.id.time, "field 'time_duration'"),
            com.applovin.sdk.R.id.time, "field 'time_duration'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
