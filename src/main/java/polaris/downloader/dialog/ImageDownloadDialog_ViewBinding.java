/*
 * Binds ImageDownloadDialog's views from a root view and routes clicks on its five buttons to the
 * dialog's onClick. Each required view is found by id and cast to its field's type; the quoted
 * description names the field or method when an id is missing or a type does not match. The five
 * clickable views are also kept here so unbind can detach their listeners; a second unbind throws
 * because renameView is already null.
 */
package polaris.downloader.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class ImageDownloadDialog_ViewBinding implements Unbinder {
  /**
   * These are held only so unbind can clear the click listeners.
   */
  private View renameView;
  private View renameCancelView;
  private View renameOkView;
  private View downloadView;
  private View cancelView;

  /**
   * The constructor does all the binding and assigns the dialog's fields as a side effect, so it
   * must run after the layout containing these ids has been inflated.
   */
  public ImageDownloadDialog_ViewBinding(ImageDownloadDialog imageDownloadDialog, View view) {
    imageDownloadDialog.mLengthView = Utils.castView(Utils.findRequiredView(view, R.id.length, "field 'mLengthView'"), R.id.length,
        "field 'mLengthView'", TextView.class);
    // One view serves both as the mRenameButton field and as a click target, hence the combined
    // description.
    View view1 = Utils.findRequiredView(view, R.id.rename_button, "field 'mRenameButton' and method 'onClick'");
    imageDownloadDialog.mRenameButton = Utils.castView(view1, R.id.rename_button, "field 'mRenameButton'",
        TextView.class);
    this.renameView = view1;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
    // thread, so a quick double tap normally reaches onClick once.
    this.renameView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view2) {
        imageDownloadDialog.onClick(view2);
      }
    });
    imageDownloadDialog.mRenameIcon = Utils.castView(Utils.findRequiredView(view, R.id.rename_icon, "field 'mRenameIcon'"), R.id.rename_icon,
        "field 'mRenameIcon'", ImageView.class);
    View view2 = Utils.findRequiredView(view, R.id.rename_cancel_button, "field 'mRenameCancelButton' and method 'onClick'");
    imageDownloadDialog.mRenameCancelButton = Utils.castView(view2, R.id.rename_cancel_button, "field 'mRenameCancelButton'",
        TextView.class);
    this.renameCancelView = view2;
    this.renameCancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view3) {
        imageDownloadDialog.onClick(view3);
      }
    });
    View view3 = Utils.findRequiredView(view, R.id.rename_ok_button, "field 'mRenameOKButton' and method 'onClick'");
    imageDownloadDialog.mRenameOKButton = Utils.castView(view3, R.id.rename_ok_button, "field 'mRenameOKButton'",
        TextView.class);
    this.renameOkView = view3;
    this.renameOkView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view4) {
        imageDownloadDialog.onClick(view4);
      }
    });
    imageDownloadDialog.mThumbImage = Utils.castView(Utils.findRequiredView(view, R.id.thumb_image, "field 'mThumbImage'"), R.id.thumb_image,
        "field 'mThumbImage'", ImageView.class);
    // The containers are plain Views, so no cast is needed.
    imageDownloadDialog.mThumbContainer = Utils.findRequiredView(view, R.id.thumb_container, "field 'mThumbContainer'");
    imageDownloadDialog.mFileIcon = Utils.castView(Utils.findRequiredView(view, R.id.file_icon, "field 'mFileIcon'"), R.id.file_icon,
        "field 'mFileIcon'", ImageView.class);
    imageDownloadDialog.mFileIconContainer = Utils.findRequiredView(view, R.id.file_icon_container, "field 'mFileIconContainer'");
    imageDownloadDialog.mVideoTime = Utils.castView(Utils.findRequiredView(view, R.id.video_time, "field 'mVideoTime'"), R.id.video_time,
        "field 'mVideoTime'", TextView.class);
    imageDownloadDialog.mVideoTitle = Utils.castView(Utils.findRequiredView(view, R.id.video_title, "field 'mVideoTitle'"), R.id.video_title,
        "field 'mVideoTitle'", EditText.class);
    // The download and cancel buttons have no field in the dialog; they are looked up only to
    // attach click listeners.
    View view4 = Utils.findRequiredView(view, R.id.download_button, "method 'onClick'");
    this.downloadView = view4;
    this.downloadView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view5) {
        imageDownloadDialog.onClick(view5);
      }
    });
    View view5 = Utils.findRequiredView(view, R.id.cancel_button, "method 'onClick'");
    this.cancelView = view5;
    this.cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view6) {
        imageDownloadDialog.onClick(view6);
      }
    });
  }

  @Override
  public void unbind() {
    // renameView is the first reference cleared below, so null means unbind has already run.
    if (this.renameView == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Only the listeners and this object's references are cleared; the dialog's fields stay
    // assigned.
    this.renameView.setOnClickListener(null);
    this.renameView = null;
    this.renameCancelView.setOnClickListener(null);
    this.renameCancelView = null;
    this.renameOkView.setOnClickListener(null);
    this.renameOkView = null;
    this.downloadView.setOnClickListener(null);
    this.downloadView = null;
    this.cancelView.setOnClickListener(null);
    this.cancelView = null;
  }
}
