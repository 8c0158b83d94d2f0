/*
 * Shows a star-rating dialog and routes the user by the chosen rating: a 5 sends them to the store
 * page, anything else opens a feedback form whose text is logged as an analytics event. showDialog
 * inflates the view, attaches the star bar and both buttons to this object and keeps the dialog
 * and widgets in fields. onClick later reads those fields, so showDialog must run first. Most
 * steps log an analytics event, and secondVariant only switches the event names for the two button
 * clicks, not the show event.
 */
package polaris.downloader.five_stars

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import analytics.Analytics

import preferences.AppPreferences

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import polaris.downloader.BrowserApp
import polaris.downloader.dialog.DialogOption
import polaris.downloader.dialog.DialogUtils
import polaris.downloader.utils.AppUtils

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * preferences may be null, in which case pressing Rate Now records nothing about the user having
 * rated.
 */
class FiveStarDialg(private val activity: Activity, secondVariant: Boolean, private val preferences: AppPreferences?) : View.OnClickListener {
    /**
     * Picks between the rateus2 and rateus event names in onClick; it is copied from the
     * constructor argument in init.
     */
    private val secondVariant: Boolean
    /**
     * These stay null until showDialog inflates the layout. The handlers dereference them with !!,
     * which works because the handlers are only attached inside showDialog.
     */
    private var rateNowButton: Button? = null
    private var descLayout: LinearLayout? = null
    private var ratingLabel: TextView? = null
    private var dialog: AlertDialog? = null
    private var ratingBar: MaterialRatingBar? = null

    /**
     * rateReason is a string resource id, not text. Any exception while building or showing is
     * swallowed, so on failure no dialog appears and nothing is tracked.
     */
    fun showDialog(rateReason :Int) {
        try {
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_five_start, null, false)
            rateNowButton = view.findViewById(R.id.ratenow)
            rateNowButton!!.setOnClickListener(this)
            view.findViewById<View>(R.id.later).setOnClickListener(this)
            descLayout = view.findViewById(R.id.desc)
            ratingLabel = view.findViewById(R.id.mode)
            val rateReasonText = view.findViewById<TextView>(R.id.update_reason)
            rateReasonText.setText(rateReason)
            ratingBar = view.findViewById(R.id.rate)
            // Any change hides the description block and enables Rate Now in green. The label text
            // and colour come from the truncated rating, so 3.5 would show the 3-star text, and 0
            // leaves the previous label unchanged.
            ratingBar!!.setOnRatingChangeListener(object : MaterialRatingBar.OnRatingChangeListener {
                override fun onRatingChanged(bar: MaterialRatingBar, rating: Float) {
                    descLayout!!.visibility = View.GONE
                    rateNowButton!!.isEnabled = true
                    rateNowButton!!.setTextColor(activity.resources.getColor(R.color.bookmark_default_green))
                    when (rating.toInt()) {
                        1 -> {
                            ratingLabel!!.setText(R.string.hateit)
                            ratingLabel!!.setTextColor(activity.resources.getColor(R.color.light_middle_pink))
                        }
                        2 -> {
                            ratingLabel!!.setText(R.string.dislikeit)
                            ratingLabel!!.setTextColor(activity.resources.getColor(R.color.light_pink))
                        }
                        3 -> {
                            ratingLabel!!.setTextColor(activity.resources.getColor(R.color.light_orange))
                            ratingLabel!!.setText(R.string.okay)
                        }
                        4 -> {
                            ratingLabel!!.setTextColor(activity.resources.getColor(R.color.light_green))
                            ratingLabel!!.setText(R.string.likeit)
                        }
                        5 -> {
                            ratingLabel!!.setTextColor(activity.resources.getColor(R.color.middle_green))
                            ratingLabel!!.setText(R.string.loveit)
                        }
                    }
                }
            })
            val builder = AlertDialog.Builder(activity)
            // The dialog is created first and the inflated view is attached afterwards; the field
            // keeps it so onClick can dismiss it.
            dialog = builder.create()
            dialog!!.setView(view)
            // Taps outside the dialog do not close it, so the user normally leaves through Later
            // or Rate Now.
            dialog!!.setCanceledOnTouchOutside(false)
            // For a finishing activity, both the show event and show() are skipped, so no window
            // is added to an activity that is closing.
            if (!activity.isFinishing) {
                Analytics.getInstance().logEvent("setting_rateus_show", null)
                dialog!!.show()
            }
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.later -> {
                // Later only dismisses the dialog and logs an event; the rated preference is left
                // untouched.
                dialog!!.dismiss()
                if (secondVariant) {
                    Analytics.getInstance().logEvent("setting_rateus2_later_click", null)
                } else {
                    Analytics.getInstance().logEvent("setting_rateus_later_click", null)
                }
            }
            R.id.ratenow -> {
                // Rated is stored before branching, so it is set for both the feedback path and
                // the store path, even if nothing opens.
                if (preferences != null) {
                    preferences.setRated(true)
                }
                // Any progress other than 5 counts as unhappy; for example, 4 opens the feedback
                // form instead of the store.
                if (ratingBar!!.progress != 5) {
                    val shareMsgView = LayoutInflater.from(BrowserApp.instance).inflate(R.layout.dialog_feedback, null, false)
                    val editText = shareMsgView.findViewById<EditText>(R.id.text_input)
                    // The Editable is taken now but read with toString only when Submit is
                    // pressed, so it holds whatever was typed by then.
                    val text = editText.text
                    // Submit logs the text under the msg key and shows the feedback_toast string;
                    // Cancel and the dismiss callback do nothing.
                    DialogUtils.showViewDialog(activity, R.string.feedback, shareMsgView, DialogOption(title = R.string.submit) {
                        val bundle = Bundle()
                        bundle.putString("msg", text.toString())
                        Analytics.getInstance().logEvent("setting_rateus_feeback", bundle)
                        AppUtils.showToast(BrowserApp.instance!!, BrowserApp.instance!!.resources.getString(R.string.feedback_toast))
                    }, DialogOption(title = R.string.action_cancel) { }, { })
                } else {
                    try {
                        val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BrowserApp.instance!!.packageName))
                        // Limiting the intent to the Play Store package makes startActivity throw
                        // ActivityNotFoundException when that app is missing.
                        rateIntent.setPackage("com.android.vending")
                        activity.startActivity(rateIntent)
                    } catch (activityNotFoundException: ActivityNotFoundException) {
                        // No Play Store app installed, open the store page in a browser instead
                        try {
                            // If nothing can open the web URL either, the error is dropped and the
                            // user stays on the current screen.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BrowserApp.instance!!.packageName)))
                        } catch (e: Exception) {
                        }
                    }
                }
                // The rating dialog closes on both paths, after the feedback form or the store has
                // been launched.
                dialog!!.dismiss()
                // Progress is read again to log one event per star count; values outside 1 to 5
                // log nothing.
                when (ratingBar!!.progress) {
                    1 -> if (secondVariant) {
                        Analytics.getInstance().logEvent("setting_rateus2_rate_click_1", null)
                    } else {
                        Analytics.getInstance().logEvent("setting_rateus_rate_click_1", null)
                    }
                    2 -> if (secondVariant) {
                        Analytics.getInstance().logEvent("setting_rateus2_rate_click_2", null)
                    } else {
                        Analytics.getInstance().logEvent("setting_rateus_rate_click_2", null)
                    }
                    3 -> if (secondVariant) {
                        Analytics.getInstance().logEvent("setting_rateus2_rate_click_3", null)
                    } else {
                        Analytics.getInstance().logEvent("setting_rateus_rate_click_3", null)
                    }
                    4 -> if (secondVariant) {
                        Analytics.getInstance().logEvent("setting_rateus2_rate_click_4", null)
                    } else {
                        Analytics.getInstance().logEvent("setting_rateus_rate_click_4", null)
                    }
                    5 -> if (secondVariant) {
                        Analytics.getInstance().logEvent("setting_rateus2_rate_click_5", null)
                    } else {
                        Analytics.getInstance().logEvent("setting_rateus_rate_click_5", null)
                    }
                }
            }
        }
    }

    init {
        this.secondVariant = secondVariant
    }
}
