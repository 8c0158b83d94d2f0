/*
 * Builds and shows the app's themed dialogs from a Context: a bottom-sheet share menu, plus
 * confirm, multi-choice, rename and invite prompts. Text can arrive as strings or as resource IDs,
 * and showConfirmDialogRes turns the IDs into strings, with 0 meaning that part is left out.
 * Button clicks reach the caller through a DialogCallback subclass, with 0 for the positive button
 * and 1 for the negative one. Each AlertDialog is shown first, and only then recoloured and sized
 * by DialogUtils.setDialogWidth, because its buttons exist only once the dialog is created.
 */
package polaris.downloader.dialog

import analytics.Analytics
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import polaris.downloader.BrowserApp
import polaris.downloader.download.DownloadItemInfo
import app.utils.FileUtils
import app.utils.RemoteConfig
import app.utils.ShareUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

object DialogHelper {
    /**
     * Maps a resource ID of 0 to null, so callers can pass 0 to drop a title, message or button.
     * Any other ID must name an existing string resource, or getString throws.
     */
    private fun getStringOrNull(context: Context, resId: Int): String? {
        if (resId != 0) {
            return context.getString(resId)
        }
        return null
    }

    @JvmStatic
    fun showShareDialog(context: Context, resId: Int, entity: DownloadItemInfo) {
        // Any exception while building or showing the sheet is swallowed, and nothing appears. The
        // click handlers run later, outside this try, so their exceptions are not caught here.
        try {
            var dialogContent: View
            var window: Window
            // A plain Dialog is made into a bottom sheet by hand: full width, content height,
            // pinned to the bottom with the menu animation. The layout given by resId must contain
            // views with the ids ins, fac and wa, or the setup fails inside the try.
            val bottomSheetDialog = Dialog(context, R.style.DialogTheme)
            dialogContent = LayoutInflater.from(context).inflate(resId, null)
            bottomSheetDialog.setContentView(dialogContent)
            // A Dialog built with a context and theme always has a window, so this assertion
            // holds.
            window = bottomSheetDialog.window!!
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.main_menu_animStyle)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val ins = dialogContent.findViewById<LinearLayout>(R.id.ins)
            ins.setOnClickListener {
                var intent: Intent
                // mFilePath must be non-null at tap time, because the !! below throws otherwise.
                var file = entity.mFilePath
                intent = Intent(Intent.ACTION_SEND)
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // configured for this authority.
                val uri = FileProvider.getUriForFile(context, "videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.fileprovider", File(file!!))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, FileUtils.getMimeType(File(file)))

                // Pins the intent to one activity in another package, and createChooser then wraps
                // this explicit intent.
                intent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity")
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.post)))
                // Dismissing right after startActivity closes the sheet whether or not the user
                // finishes the share.
                bottomSheetDialog.dismiss()
            }
            val fac = dialogContent.findViewById<LinearLayout>(R.id.fac)
            fac.setOnClickListener {
                ShareUtils.shareFile(context, entity.mFilePath, "com.facebook.katana");
                bottomSheetDialog.dismiss()
            }
            val wa = dialogContent.findViewById<LinearLayout>(R.id.wa)
            wa.setOnClickListener {
                ShareUtils.shareFile(context, entity.mFilePath, "com.whatsapp");
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun showConfirmDialogRes(context: Context, titleResId: Int, messageResId: Int, positiveTextResId: Int, negativeTextResId: Int, callback: DialogHelper.DialogCallback?) {
        // Example: a negativeTextResId of 0 becomes a null negativeText, so showConfirmDialog adds
        // only the positive button.
        showConfirmDialog(context, getStringOrNull(context, titleResId), getStringOrNull(context, messageResId), getStringOrNull(context, positiveTextResId), getStringOrNull(context, negativeTextResId), callback)
    }

    @JvmStatic
    fun showConfirmDialog(context: Context, title: String?, message: String?, positiveText: String?, negativeText: String?, callback: DialogHelper.DialogCallback?) {
        // Parts passed as null are never set, so a dialog can have no title, no message or a
        // single button.
        val builder = AlertDialog.Builder(context, R.style.AppCompatDialogStyle)
        if (title != null) {
            builder.setTitle(title)
        }
        if (message != null) {
            builder.setMessage(message)
        }
        if (positiveText != null) {
            // With a null callback the buttons do nothing beyond AlertDialog's default of closing
            // the dialog.
            builder.setPositiveButton(positiveText, DialogInterface.OnClickListener { dialog, which -> callback?.onButtonClick(0) })
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, DialogInterface.OnClickListener { dialog, which ->
                callback?.onButtonClick(1)
            })
        }
        try {
            // show() throws if the context's window token is no longer valid, such as for a
            // destroyed activity. The catch logs this and no dialog appears.
            val alertDialog: AlertDialog = builder.show()
            // getButton returns buttons only after the dialog is created, which is why the colours
            // are applied after show().
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            DialogUtils.setDialogWidth(context, alertDialog)
        } catch (e: Exception) {
            Log.e("DialogHelp", "bad token" + e.cause)
        }
    }

    @JvmStatic
    fun showInviteFriendDialog(context: Context, titleResId: Int, messageResId: Int, positiveTextResId: Int, negativeTextResId: Int) {
        // The show event is logged before the dialog is attempted, so it is counted even if show
        // fails.
        Analytics.getInstance().logEvent("share_app_show", null)
        DialogHelper.showConfirmDialogRes(context, titleResId, messageResId, positiveTextResId, negativeTextResId, object : DialogHelper.DialogCallback() {
            override fun onButtonClick(which: Int) {
                // which is 0 only from the positive button and 1 only from the negative one.
                // Closing with back or an outside touch calls neither, so no click event is
                // logged.
                if (which == 0) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    val appName = context.resources.getString(R.string.app_name)
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName)
                    // The link carries this app's package name and a referrer that marks the
                    // install source as a user share.
                    val shareUrl = "https://play.google.com/store/apps/details?id=" + context.packageName + "&referrer=utm_source%3Duser_share"
                    val defaultText = context.resources.getString(R.string.invite_friend_tips, appName, shareUrl)
                    // A non-empty remote string replaces the whole default text, link included. An
                    // empty or null value falls back to the formatted default.
                    val conf = RemoteConfig.getString("conf_invite_friend_content")
                    if (TextUtils.isEmpty(conf)) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, defaultText)
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, conf)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, context.resources.getText(R.string.invite_friend)))
                    Analytics.getInstance().logEvent("share_app_sharenow_click", null)
                } else {
                    Analytics.getInstance().logEvent("share_app_later_click", null)
                }
            }
        })
    }

    @JvmStatic
    fun showMultiChoiceDialog(context: Context, title: String?, message: String?, multiItems: Array<String>, positiveText: String?, negativeText: String?, callback: DialogHelper.DialogCallback?) {
        val builder = AlertDialog.Builder(context, R.style.AppCompatDialogStyle)
        if (title != null) {
            builder.setTitle(title)
        }
        if (message != null) {
            builder.setMessage(message)
        }
        // The ticks are kept here as the user makes them. AlertDialog shows a message, if set, in
        // place of the list.
        val selectedList = BooleanArray(multiItems.size)
        // selectedList is both the initial state (all unticked) and the live record, because the
        // listener writes each toggle into it. For example, ticking items 0 and 2 of three leaves
        // [true, false, true].
        builder.setMultiChoiceItems(multiItems, selectedList) { _, which, isChecked -> selectedList[which] = isChecked }
        if (positiveText != null) {
            // The positive button passes that same array with which 0, so the callback sees the
            // ticks as they stood at confirmation.
            builder.setPositiveButton(positiveText, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                callback?.onMultiChoice(0, selectedList)
            })
        }
        if (negativeText != null) {
            // The negative button only closes the dialog and no callback runs, so the ticks are
            // dropped.
            builder.setNegativeButton(negativeText, DialogInterface.OnClickListener { dialog, which -> })
        }
        try {
            val alertDialog: AlertDialog = builder.show()
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            DialogUtils.setDialogWidth(context, alertDialog)
        } catch (e: Exception) {
            Log.e("DialogHelp", "bad token")
        }
    }

    /**
     * When sizeLabel is null the size view is INVISIBLE rather than GONE, so it still keeps its space
     * in the layout.
     */
    @JvmStatic
    fun showEditFileNameDialog(context: Context, title: String?, hint: String?, blackList: String?, content: String?, sizeLabel: String?, positiveText: String?, negativeText: String?, callback: DialogHelper.DialogCallback?) {
        val builder = AlertDialog.Builder(context, R.style.AppCompatDialogStyle)
        if (title != null) {
            builder.setTitle(title)
        }
        // Inflating with the builder's context applies the dialog theme to the custom layout.
        val inflater = LayoutInflater.from(builder.context)
        val view = inflater.inflate(R.layout.dialog_edit_file_name, null)
        val editText = view.findViewById<EditText>(R.id.dialog_edit_text)
        val sizeText = view.findViewById<TextView>(R.id.size_text)
        // A null hint clears any hint set in the layout.
        editText.setHint(hint)
        if (content != null) {
            editText.setText(content)
        }
        if (sizeLabel != null) {
            sizeText.text = sizeLabel
        } else {
            sizeText.visibility = View.INVISIBLE
        }
        builder.setView(view)
        if (positiveText != null) {
            // The callback gets the text exactly as typed, possibly empty. The keyboard is hidden
            // afterwards through the edit text's window token.
            builder.setPositiveButton(positiveText) { dialog: DialogInterface?, which: Int ->
                callback?.onTextConfirm(0, editText.text.toString())
                val imm = BrowserApp.getInstance()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText) { dialog: DialogInterface?, which: Int -> }
        }
        try {
            val alertDialog = builder.show()
            DialogUtils.setDialogWidth(context, alertDialog)
            // Focus is requested after show so the field is ready for typing. If show throws, this
            // step is skipped.
            editText.requestFocus()
        } catch (e: Exception) {
            Log.e("DialogHelp", "bad token")
        }
    }

    /**
     * Every hook is an empty open method, so a caller overrides only the one its dialog uses:
     * onButtonClick for confirm dialogs, onMultiChoice for the list and onTextConfirm for the
     * rename field.
     */
    open class DialogCallback {
        open fun onButtonClick(which: Int) {}
        open fun onTextConfirm(which: Int, text: String?) {}
        open fun onMultiChoice(which: Int, selectedItems: BooleanArray) {}
    }
}
