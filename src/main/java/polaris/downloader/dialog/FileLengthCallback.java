package polaris.downloader.dialog;

import android.text.format.Formatter;

import model.TimeHolder;

/**
 * Receives the looked-up file size for a dialog whose size was unknown, and updates it.
 */
class FileLengthCallback implements u6.b_2 {
  final ImageDownloadDialog dialog;

  FileLengthCallback(ImageDownloadDialog dialog){
    this.dialog = dialog;
  }

    @Override public void accept(Object o) throws Exception {
      TimeHolder timeHolder = (TimeHolder) o;
      // Null or non-positive results are ignored, leaving the earlier length and text.
      if (timeHolder == null || timeHolder.timeMillis <= 0) {
        return;
      }

      // Storing the size here means a later Download passes it to onDownload.
      dialog.length = timeHolder.timeMillis;
      dialog.mLengthView.setText(Formatter.formatFileSize(dialog.context, dialog.length));

  }
}
