/*
 * Receives the result of a file-size lookup for an ImageDownloadDialog. When the header reports a
 * positive length, it stores that length in the dialog and shows it formatted; a null header or a
 * non-positive length leaves the dialog unchanged.
 */
package polaris.downloader.dialog;

import android.text.format.Formatter;

import io.reactivex.functions.Consumer;
import model.ContentHeader;

class FileLengthCallback implements Consumer {
  final ImageDownloadDialog dialog;

  FileLengthCallback(ImageDownloadDialog dialog){
    this.dialog = dialog;
  }

    @Override public void accept(Object o) throws Exception {
      ContentHeader header = (ContentHeader) o;
      if (header == null || header.length <= 0) {
        return;
      }

      dialog.length = header.length;
      dialog.mLengthView.setText(Formatter.formatFileSize(dialog.context, dialog.length));

  }
}
