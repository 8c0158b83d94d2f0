/*
 * Shows a purchase prompt with a real and an original price, and logs analytics events for the
 * prompt being shown and for each button press. showAdFreeDialog inflates the layout, fills in
 * both price texts, registers this object as the click listener for both buttons, then builds and
 * shows the dialog. onClick uses the button's view id to choose a branch. Both branches dismiss
 * the stored dialog, and "buy now" also opens the billing dialog. onClick only works after
 * showAdFreeDialog has run, because the dialog field is null until then.
 */
package ads.dialog

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import analytics.Analytics

class AdFreeDialog(
  private val activity: Activity
) : View.OnClickListener {

  /**
   * Each showAdFreeDialog call replaces this reference, so onClick dismisses only the most
   * recently created dialog.
   */
  private var dialog: AlertDialog? = null

  private var realPriceView: TextView? = null
  private var originPriceView: TextView? = null
  private var buyLaterView: TextView? = null
  private var buyNowView: TextView? = null

  fun showAdFreeDialog(
    realPriceStr: String,
    originPriceStr: String
  ) {
    val view = LayoutInflater.from(activity)
        .inflate(R.layout.purchase_guide_layout, null, false)

    originPriceView = view.findViewById<TextView>(R.id.originprice)
    realPriceView = view.findViewById<TextView>(R.id.realprice)
    originPriceView?.text = originPriceStr
    realPriceView?.text = realPriceStr
    buyNowView = view.findViewById<TextView>(R.id.ad_buy_now)
    buyLaterView = view.findViewById<TextView>(R.id.ad_buy_later)
    buyNowView?.setOnClickListener(this)
    buyLaterView?.setOnClickListener(this)

    dialog = AlertDialog.Builder(activity).create()
    dialog!!.setView(view)
    // Outside touches cannot close the prompt, so the user has to use one of its two buttons or
    // another way of cancelling.
    dialog!!.setCanceledOnTouchOutside(false)
    // When the activity is finishing, the dialog is built but not shown, and no show event is
    // logged.
    if (activity != null && !activity.isFinishing) {
      dialog!!.show()

      Analytics.getInstance().logEvent(
        "adfree_windows_show", null
      )

    }
  }

  override fun onClick(v: View?) {
    // A null view gives a null id, which matches neither branch, so the click is ignored.
    when (v?.id) {
      R.id.ad_buy_now -> {
        dialog?.dismiss()
        BillingManager(activity).showBillingDialog(null)

        Analytics.getInstance().logEvent(
          "adfree_windows_buy_click", null
        )

      }

      R.id.ad_buy_later -> {
        dialog?.dismiss()

        Analytics.getInstance().logEvent(
          "adfree_windows_cancel_click", null
        )

      }
    }
  }
}
