/*
 * Shows AlertDialogs for an Activity and sizes dialog windows. Each show method returns without
 * showing anything if the activity is finishing. Otherwise it builds the dialog with buttons whose
 * titles are string resource IDs, and after show() hands the dialog to setDialogWidth.
 * setDialogWidth caps the window width at dialog_max_size, narrowed to fit the screen minus
 * padding on both sides. Most show methods also try to recolour the buttons and ignore any failure
 * there.
 */
package polaris.downloader.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import polaris.downloader.BrowserApp
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

object DialogUtils {
    @JvmStatic
    fun setDialogWidth(context: Context, dialog: Dialog) {
        // Width is the smaller of dialog_max_size and screen width minus padding*2. On a 1080 px
        // screen with 24 px padding the limit is 1032, so a 900 px max stays 900. On a 720 px
        // screen the limit is 672, which replaces it. Height always wraps content.
        var maxWidth = context.resources.getDimensionPixelSize(R.dimen.dialog_max_size)
        val padding = context.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenAvailableWidth = size.x - padding * 2
        if (maxWidth > screenAvailableWidth) {
            maxWidth = screenAvailableWidth
        }
        var window = dialog.window
        // A dialog without a window is left at its default size.
        if (window != null) {
            window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * positiveOption must not be null because it is dereferenced with !!. Each option's title is
     * the button's string resource ID.
     */
    @JvmStatic
    fun showConfirmDialog(activity:Activity, title:Int, positiveOption:DialogOption?, negativeOption:DialogOption){
        // Checking isFinishing first keeps show() from being called on an activity that is
        // closing.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
        // The title resource is set as the message, so this dialog shows body text with no title
        // bar. It also uses the default theme rather than AppCompatDialogStyle.
        builder.setMessage(title)
        // Each button runs its option's performClick, and AlertDialog then closes the dialog.
        builder.setPositiveButton(positiveOption!!.title) { _: DialogInterface?, _: Int ->
            positiveOption!!.performClick()
        }
        builder.setNegativeButton(negativeOption.title ) { _: DialogInterface?, _: Int ->
            negativeOption.performClick()
        }
        val alertDialog: AlertDialog = builder.show()
        try {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
        }catch (e:Exception){}
        DialogUtils.setDialogWidth(activity, alertDialog)
    }

    @JvmStatic
    fun showViewDialog(activity:Activity, title:Int, view: View, positiveButton:DialogOption, negativeOption:DialogOption, onCancel: () -> Unit){
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity, R.style.AppCompatDialogStyle)
        builder.setTitle(title)
        builder.setView(view)
        // onCancel runs only for a back press or outside touch, not after either button.
        builder.setOnCancelListener { onCancel() }
        builder.setPositiveButton(positiveButton.title) { _: DialogInterface?, _: Int ->
            positiveButton.performClick()
        }
        builder.setNegativeButton(negativeOption.title ) { _: DialogInterface?, _: Int ->
            negativeOption.performClick()
        }
        val alertDialog: AlertDialog = builder.show()
        try {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
        }catch (e:Exception){}
        DialogUtils.setDialogWidth(activity, alertDialog)
    }

    @JvmStatic
    fun showMessageDialog(activity:Activity, title: Int, messageId:Int, messageParam:Array<out Any>, positiveButton:DialogOption, negativeButton:DialogOption, onCancel: () -> Unit){
        // The spread passes messageParam as format arguments. The string is formatted even when
        // the activity turns out to be finishing.
        val message = activity.getString(messageId, *messageParam)
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity,R.style.AppCompatDialogStyle)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setOnCancelListener { onCancel() }
        builder.setPositiveButton(positiveButton.title) { _: DialogInterface?, _: Int ->
            positiveButton.performClick()
        }
        builder.setNegativeButton(negativeButton.title) { _: DialogInterface?, _: Int ->
            negativeButton.performClick()
        }
        // Unlike the other show methods, this one keeps the theme's default button colours.
        val alertDialog: AlertDialog = builder.show()
        DialogUtils.setDialogWidth(activity, alertDialog)
    }

    @JvmStatic
    fun showAlertDialog(activity:Activity, messageId:Int, messageParam:Array<out Any>?, positiveResId:Int, negativeResId:Int, onPositiveClicked: DialogInterface.OnClickListener, onNegativeClicked: DialogInterface.OnClickListener, onCancel: DialogInterface.OnCancelListener){
        // A null messageParam uses the unformatted string, while an array fills the format
        // placeholders in order.
        val message = if (messageParam == null) activity.getString(messageId) else activity.getString(messageId, *messageParam)
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setOnCancelListener(onCancel)
        // The caller's listeners are attached as given, so each receives the DialogInterface and
        // which values directly.
        builder.setPositiveButton(positiveResId, onPositiveClicked)
        builder.setNegativeButton(negativeResId, onNegativeClicked)
        val alertDialog: AlertDialog = builder.show()
        try {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(BrowserApp.getInstance()!!.resources.getColor(R.color.bookmark_default_green))
        }catch (e:Exception){}
        DialogUtils.setDialogWidth(activity, alertDialog)
    }
}
