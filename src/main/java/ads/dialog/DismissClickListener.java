/*
 * Closes the dialog of the BillingManager given at construction; because it reads the dialog field
 * on each click, it closes whichever dialog is current.
 */
package ads.dialog;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final BillingManager billingManager;

    DismissClickListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onClick(View v) {
        billingManager.dialog.dismiss();
    }
}
