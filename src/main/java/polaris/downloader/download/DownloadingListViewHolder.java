/*
 * Holds the views of one download row, so DownloadingListAdapter can fill them without repeated
 * lookups. The constructor binds every annotated field to the row view through ButterKnife. The
 * fields are package-private, so code in this package writes to them directly.
 */
package polaris.downloader.download;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Row views for DownloadingListAdapter, bound by ButterKnife in the constructor.
 */
public class DownloadingListViewHolder extends RecyclerView.ViewHolder {

  @BindView(R.id.name) TextView name;

  @BindView(R.id.size) TextView size;

  @BindView(R.id.status) TextView status;

  @BindView(R.id.period) FrameLayout periodView;
  @BindView(R.id.progress) ProgressBar progressBar;

  @BindView(R.id.status_icon) ImageView statusIcon;
  @BindView(R.id.icon) ImageView icon;

  @BindView(R.id.more) ImageView more;

  /**
   * The in-progress and finished layouts are both bound in every holder, whichever state the row
   * shows.
   */
  @BindView(R.id.downloding_state) RelativeLayout downloadingState;

  @BindView(R.id.downloaded_state) RelativeLayout downloadedState;

  @BindView(R.id.total_size) TextView totalSize;
  @BindView(R.id.time) TextView time_duration;
  @BindView(R.id.date) TextView date;

  public DownloadingListViewHolder(View view) {
    super(view);
    ButterKnife.bind( this, view);
  }
}
