/*
 * Bottom-sheet dialog that shows one pending download, with its name, duration, size and file-type
 * icon, and lets the user rename it before confirming. The constructor registers the dialog for
 * injection, inflates the layout and binds the views, so bind must be called afterwards to fill
 * them in. When the size is unknown, bind starts a lookup on networkScheduler, and
 * FileLengthCallback writes the result back into length and mLengthView. Every button click goes
 * through onClick, which either toggles rename mode through setRenameMode or reports the chosen
 * name and length to the DownloadListener; each dismissal also notifies the listener.
 */
package polaris.downloader.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import filetype.FileTypes;


import model.CacheRecord;

import polaris.downloader.BrowserApp;

import network.FileSizeRequest;

import io.reactivex.Scheduler;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class ImageDownloadDialog extends BottomSheetDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Shows the formatted size; it is made invisible, so it keeps its space, while rename mode is
     * on.
     */
    @BindView(R.id.length)
    TextView mLengthView;

     /**
      * Runs the size lookup in bind off the main thread; mainScheduler delivers the result back
      * where views may be touched.
      */
     Scheduler networkScheduler;
      Scheduler mainScheduler;

    @BindView(R.id.rename_button)
    TextView mRenameButton;
    @BindView(R.id.rename_cancel_button)
    TextView mRenameCancelButton;
    @BindView(R.id.rename_icon)
    ImageView mRenameIcon;
    @BindView(R.id.rename_ok_button)
    TextView mRenameOKButton;
    @BindView(R.id.thumb_image)
    ImageView mThumbImage;
    @BindView(R.id.thumb_container)
    View mThumbContainer;
    @BindView(R.id.file_icon)
    ImageView mFileIcon;
    @BindView(R.id.file_icon_container)
    View mFileIconContainer;
    @BindView(R.id.video_time)
    TextView mVideoTime;
    @BindView(R.id.video_title)
    EditText mVideoTitle;
    private DownloadListener listener;
    private String url;
    /**
     * Includes the dot, for example ".mp4". It is taken from the name passed to bind and appended
     * again when rename mode ends.
     */
    private String extension;
    /**
     * Sanitized name that is reported to the listener; it is replaced by the edited title only
     * when a rename is confirmed.
     */
    private String fileName;
     /**
      * Package-private so FileLengthCallback can fill it in; a value of 0 or less means the size
      * is unknown.
      */
     long length;

    /**
     * Covers the two ways the dialog ends: confirming a download, and any dismissal, including the
     * one that follows a download.
     */
    public interface DownloadListener {
        void onDownload(String fileName, long length);

        void onDismiss();
    }

    public ImageDownloadDialog(Context context) {
        super(context, R.style.BottomSheetEdit);
        this.context = context;
        BrowserApp.getAppComponent().injectImageDownloadDialog(this);
        setContentView(R.layout.dialog_single_download);
        // Views are looked up in the decor view only after setContentView, because the required
        // ids exist only in the inflated layout.
        ButterKnife.bind(this, getWindow().getDecorView());
        setCanceledOnTouchOutside(true);
        // The dialog is its own dismiss listener, so the DownloadListener hears of every
        // dismissal, whether by button or by a touch outside.
        setOnDismissListener(this);
    }

    /**
     * true enables editing of the title without its extension and opens the keyboard; false
     * disables editing and appends the stored extension, so "clip" plus ".mp4" gives "clip.mp4".
     */
    private void setRenameMode(Boolean mode) {
        if (mode) {
            this.mVideoTitle.setEnabled(true);
            this.mVideoTitle.setSelection(this.mVideoTitle.getText().length());
            if (this.fileName != null) {
                // The name is cut only when the dot comes after the first character, so a name
                // such as ".hidden" is left whole.
                int i = this.fileName.lastIndexOf(".");
                if (i > 0) {
                    this.mVideoTitle.setText(this.fileName.substring(0, i));
                }
            }
            this.mLengthView.setVisibility(View.INVISIBLE);
            this.mRenameButton.setVisibility(View.GONE);
            this.mRenameIcon.setVisibility(View.GONE);
            this.mRenameOKButton.setVisibility(View.VISIBLE);
            this.mRenameCancelButton.setVisibility(View.VISIBLE);
            this.mVideoTitle.setFocusable(true);
            this.mVideoTitle.setFocusableInTouchMode(true);
            this.mVideoTitle.requestFocus();
            ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        }
        this.mVideoTitle.setEnabled(false);
        // If the name had no dot, extension stays null and the title is kept exactly as typed.
        if (this.mVideoTitle.getText() != null && this.extension != null) {
            this.mVideoTitle.setText(this.mVideoTitle.getText().toString() + this.extension);
        }
        this.mLengthView.setVisibility(View.VISIBLE);
        this.mRenameButton.setVisibility(View.VISIBLE);
        this.mRenameIcon.setVisibility(View.VISIBLE);
        this.mRenameOKButton.setVisibility(View.GONE);
        this.mRenameCancelButton.setVisibility(View.GONE);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void bind(CacheRecord item, String name, String url, String thumbnailUrl, int duration, long size) {
        this.url = url;
        this.length = size;
        if (name != null) {
            int i = name.lastIndexOf(".");
            // This check uses i >= 0, unlike the i > 0 checks elsewhere, so for ".mp4" the whole
            // name becomes the extension.
            if (i >= 0) {
                this.extension = name.substring(i, name.length());
            }
        }
        // Characters not allowed in file names become "_", so "a/b:c?.mp4" becomes "a_b_c_.mp4".
        // Html.fromHtml then decodes entities such as "&amp;".
        String safeName = Pattern.compile("[\t\\\\/:\\*\\?\\\"<>\\|]").matcher(name != null ? name : "").replaceAll("_");
        this.fileName = Html.fromHtml(safeName).toString();
        this.mVideoTitle.setText(this.fileName);
        // The duration is in seconds, and 0 hides the time label. One hour or more uses HH:mm:ss,
        // so 3725 becomes 01:02:05; less uses mm:ss, so 125 becomes 02:05. GMT keeps the device's
        // time zone offset out of the result.
        if (duration != 0) {
            Date date = new Date(duration * 1000L);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(duration >= 3600 ? "HH:mm:ss" : "mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.mVideoTime.setText(simpleDateFormat.format(date));
        } else {
            this.mVideoTime.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(null)) {
            this.mThumbContainer.setVisibility(View.GONE);
            this.mFileIconContainer.setVisibility(View.VISIBLE);
            // The category comes from the MIME type of the URL's extension; if that gives "other",
            // the extension of the name is tried instead.
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
            String category = FileTypes.getCategoryFromMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl));
            if ("other".equals(category) && !TextUtils.isEmpty(this.extension)) {
                category = FileTypes.getCategoryFromExt(this.extension);
            }

          // Maps the category to an icon slot; any category that is not listed falls to -1 and
          // gets the generic icon.
          int index = 0;


          switch (category) {
            case "doc":
                  index = 1;
                  break;
              case "apk":
                  index = 0;
                  break;
                case "pic":
                    index = 2;
                    break;
                case "audio":
                    index = 3;
                    break;
                case "video":
                    index = 4;
                    break;
                default:
                    index = -1;
                    break;
            }

            switch (index) {
                case 0:
                    mFileIcon.setImageResource(R.drawable.ic_apk_white_24dp);
                    break;
                case 1:
                    mFileIcon.setImageResource(R.drawable.ic_document_white_24dp);
                    break;
                case 2:
                    mFileIcon.setImageResource(R.drawable.ic_photo_white_24dp);
                    break;
                case 3:
                    mFileIcon.setImageResource(R.drawable.ic_music_note_white_24dp);
                    break;
                case 4:
                    mFileIcon.setImageResource(R.drawable.ic_movie_white_24dp);
                    break;
                default:
                    mFileIcon.setImageResource(R.drawable.ic_other_white_24dp);
                    break;
            }
        } else {
            this.mFileIconContainer.setVisibility(View.GONE);
            this.mThumbContainer.setVisibility(View.VISIBLE);
            Glide.with(BrowserApp.getInstance())
                .load((String) null)
                .into(this.mThumbImage);
        }
        // A size of 0 or less is treated as unknown. Until the lookup returns, Download passes the
        // current length.
        // Unknown size: look it up in the background and show it when it arrives.
        if (length <= 0) {
            FileSizeRequest.create(this.url).subscribeOn(this.networkScheduler).observeOn(this.mainScheduler).subscribe(new FileLengthCallback(this));
        } else {
            // A known size is formatted immediately with the dialog's context, and no lookup is
            // started.
            this.mLengthView.setText(Formatter.formatFileSize(this.context, length));
        }
    }

    /**
     * Set in the constructor; read for the input method service and for size formatting.
     */
    Context context;


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    @OnClick
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                dismiss();
                return;
            case R.id.download_button:
                if (listener != null) {
                    // Reports the sanitized name from bind or the last confirmed rename; edits not
                    // confirmed with the OK button are not included.
                    listener.onDownload(this.fileName, this.length);
                }
                setRenameMode(Boolean.FALSE);
                dismiss();
                return;
            case R.id.rename_button:
                setRenameMode(Boolean.TRUE);
                return;
            case R.id.rename_cancel_button:
                // Puts back the last saved name without its extension, and the setRenameMode call
                // below appends the extension again.
                if (this.fileName != null) {
                    int i = this.fileName.lastIndexOf(".");
                    if (i > 0) {
                        this.mVideoTitle.setText(this.fileName.substring(0, i));
                    } else {
                        this.mVideoTitle.setText(this.fileName);
                    }
                }
                setRenameMode(Boolean.FALSE);
                return;
            case R.id.rename_ok_button:
                // An empty title is rejected with a toast, and rename mode stays open.
                if (this.mVideoTitle.getText().toString().isEmpty()) {
                    Context context = this.mVideoTitle.getContext();
                    Toast.makeText(context, R.string.name_empty_prompt, Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // Rename mode is closed first so the saved name already has the extension
                // appended; a typed "clip" is stored as "clip.mp4".
                setRenameMode(Boolean.FALSE);
                this.fileName = this.mVideoTitle.getText().toString();
                return;
            default:
        }
    }
}
