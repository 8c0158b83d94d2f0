/*
 * Turns one link into a Request and hands it, with the guessed name and type, to DownloadStarter's
 * checkAndStart; an empty link does nothing.
 */
package handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import polaris.downloader.download.DownloadStarter;
import polaris.downloader.download.Request;

/**
 * Starts the download of a link picked on a page, such as a long-pressed image: the file name is
 * guessed from the link, the disposition and the link's MIME type, and DownloadStarter queues it.
 */
public class DownloadHandler {

    public void startDownload(Activity activity, String url, String userAgent, String contentDisposition, boolean showDialog) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The MIME type comes only from the link's extension; a link with no extension, or an
        // unknown one, gives null, and guessFileName then relies on the disposition and the link.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Request request = new Request(Uri.parse(url));
        request.setMimeType(mimeType);
        new DownloadStarter(activity, request, url, mimeType, contentDisposition, -1, null, showDialog, fileName).checkAndStart();
    }
}
