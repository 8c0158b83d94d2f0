/*
 * Sets every view field of a DownloadingListViewHolder from a row view. Each field is found by id
 * with findRequiredView and cast with castView to its declared type. Either call throws, with the
 * quoted field name, if the id is absent or the view has another type. No reference to the holder
 * is kept, so unbind has nothing to clear and is empty.
 */
package polaris.downloader.download;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class DownloadingListViewHolder_ViewBinding implements Unbinder {

  /**
   * All thirteen holder fields are set here, so a field added to the holder needs a matching line.
   */
  public DownloadingListViewHolder_ViewBinding(DownloadingListViewHolder target, View source) {
    target.name =  Utils.castView(Utils.findRequiredView(source, R.id.name, "field 'name'"),
        R.id.name, "field 'name'", TextView.class);
    target.size =  Utils.castView(Utils.findRequiredView(source, R.id.size, "field 'size'"),
        R.id.size, "field 'size'", TextView.class);

    target.status =  Utils.castView(Utils.findRequiredView(source, R.id.status, "field 'status'"),
        R.id.status, "field 'status'", TextView.class);
    target.progressBar =  Utils.castView(Utils.findRequiredView(source, R.id.progress, "field 'progressBar'"),
        R.id.progress, "field 'progressBar'", ProgressBar.class);

    target.statusIcon =  Utils.castView(Utils.findRequiredView(source, R.id.status_icon, "field 'statusIcon'"),
        R.id.status_icon, "field 'statusIcon'", ImageView.class);

    target.icon = Utils.castView(Utils.findRequiredView(source, R.id.icon, "field 'icon'"),
        R.id.icon, "field 'icon'", ImageView.class);

    target.more =  Utils.castView(Utils.findRequiredView(source, R.id.more, "field 'more'"),
        R.id.more, "field 'more'", ImageView.class);

    target.downloadingState =  Utils.castView(Utils.findRequiredView(source, R.id.downloding_state, "field 'downloadingState'"),
        R.id.downloding_state, "field 'downloadingState'", RelativeLayout.class);

    target.downloadedState =  Utils.castView(Utils.findRequiredView(source, R.id.downloaded_state, "field 'downloadedState'"),
        R.id.downloaded_state, "field 'downloadedState'", RelativeLayout.class);

    target.totalSize =  Utils.castView(Utils.findRequiredView(source, R.id.total_size, "field 'totalSize'"),
        R.id.total_size, "field 'totalSize'", TextView.class);
    target.date=Utils.castView(Utils.findRequiredView(source, R.id.date, "field 'date'"),
            R.id.date, "field 'date'", TextView.class);
    // Field and id names differ here: periodView uses R.id.period and time_duration uses
    // R.id.time, so match by id when editing the layout.
    target.periodView=Utils.castView(Utils.findRequiredView(source, R.id.period, "field 'periodView'"),
            R.id.period, "field 'periodView'", FrameLayout.class);
    target.time_duration = Utils.castView(Utils.findRequiredView(source, R.id.time, "field 'time_duration'"),
            R.id.time, "field 'time_duration'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
