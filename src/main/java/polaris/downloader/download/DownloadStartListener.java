/*
 * Sends a WebView download request through a storage-permission check to a confirmation dialog,
 * and from there to the downloader. onDownloadStart asks PermissionsManager for read and write
 * external storage and hands it a DownloadConfirmTask holding the URL, disposition, MIME type and
 * length. Once permission is granted, the task guesses a file name, fills and shows an
 * ImageDownloadDialog, and logs the name. Confirming in the dialog runs
 * DownloadDialogCallback.onDownload, which builds a Request for the URL and calls checkAndStart on
 * a new DownloadStarter. The activity given to the constructor is the one every later step uses.
 */
package polaris.downloader.download;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;

import javax.inject.Inject;

import app.injection.AppComponent;
import logging.Logger;
import database.DownloadsModel;
import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.ImageDownloadDialog;

/**
 * Handles WebView download requests: asks for storage permissions, then shows the download dialog.
 */
public class DownloadStartListener implements DownloadListener {
  @Inject DownloadsModel downloadsModel;
  @Inject Logger logger;
  final Activity activity;
  /**
   * Injection runs first, so logger is already set by the app component when onGranted later reads
   * it through the task's listener field.
   */
  public DownloadStartListener(Activity activity) {
    AppComponent appComponent=BrowserApp.getAppComponent();
    appComponent.injectDownloadItem(this);
    this.activity=activity;
  }

  @Override
  public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
    // PermissionsManager runs the task's onGranted at once if both permissions are already held,
    // or after the user grants them.
    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new DownloadConfirmTask(this, url,contentDisposition , mimeType, contentLength));
  }

  /**
   * Keeps the request values until permission arrives; listener gives the task access to the
   * activity and logger.
   */
  class DownloadConfirmTask extends PermissionsResultAction {
    final DownloadStartListener listener;
    final long contentLength;
    final String contentDisposition;
    final String mimeType;
    final String url;

    DownloadConfirmTask(DownloadStartListener downloadStartListener, String url, String contentDisposition, String mimeType, long contentLength) {
      super();
      this.listener = downloadStartListener;
      this.url = url;
      this.contentDisposition = contentDisposition;
      this.mimeType = mimeType;
      this.contentLength = contentLength;
    }

    @Override
    public void onGranted() {
      // guessFileName builds a name from the URL, Content-Disposition and MIME type; for example,
      // a URL ending in /clip.mp4 with no disposition gives clip.mp4.
      String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
      // The dialog formats the size itself; -1 marks it unknown.
      long size= contentLength > 0 ? contentLength : -1;
      ImageDownloadDialog imageDownloadDialog = new ImageDownloadDialog(listener.activity);
      imageDownloadDialog.setListener(new DownloadDialogCallback(this, fileName));
      // Only the name, URL and size carry values here; the other arguments are null or 0.
      imageDownloadDialog.bind(null, fileName, url, null, 0, size);
      imageDownloadDialog.show();
      listener.logger.log("LightningDownloader", "Downloading: " + fileName);
    }

    @Override
    public void onDenied(String permission) {

    }

    /**
     * Starts the download when the user confirms in the dialog, under the name the dialog gives
     * (renamed or not), with the original URL, MIME type and disposition captured in the task.
     */
    class DownloadDialogCallback implements ImageDownloadDialog.DownloadListener {
      final DownloadConfirmTask task;
      final String fileName;

      DownloadDialogCallback(DownloadConfirmTask downloadConfirmTask, String fileName) {
        this.task = downloadConfirmTask;
        this.fileName = fileName;
      }

      @Override
      public void onDismiss() {
      }

      @Override
      public void onDownload(String name, long size) {
        try{
          // The dialog's name and size are used, not the guessed fileName kept in this callback.
          // Any exception from parsing, building or starting is printed, and no download starts.
          Request request= new Request (Uri.parse(this.task.url));
          (new DownloadStarter(this.task.listener.activity, request, this.task.url, this.task.mimeType, this.task.contentDisposition, size, null, false, name)).checkAndStart();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

      }
    }
  }
}
