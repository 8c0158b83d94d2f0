/*
 * Runs the ad-free purchase flow for one Activity. The constructor builds billingClient with this
 * object as its l_2. showBillingDialog shows a bottom dialog with a progress view and hands an e_2
 * listener to billingClient.f. On result 0, checkAdFreePurchase asks billingClient.e for the
 * "adfree" details and calls launchPurchaseFlow. i() sets the ad-free flag in AppPreferences,
 * sends an a_2 acknowledgement for items not yet marked and logs an "adfree_result" event, while
 * queryInAppPurchases and restorePurchases read existing state into the same preferences. The
 * dialog and view fields are set only by showBillingDialog, so showPurchaseError and
 * DismissClickListener depend on that call having run first.
 */
package ads.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import polaris.downloader.BrowserApp;

import app.utils.NetworkUtils;
import analytics.Analytics;
import preferences.AppPreferences;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class BillingManager implements l_2 {
    /**
     * Kept for the object's lifetime; it builds billingClient, owns the dialog and is passed to
     * the purchase flow.
     */
    private Activity activity;

    /**
     * Built once in the constructor and never reassigned; every billing call below goes through
     * it.
     */
    private com.android.billingclient.api.c_2 billingClient;
    /**
     * Passed with each a_2 acknowledgement sent from i(); it only logs the result code and ignores
     * a null result.
     */
    private b_2 purchaseAckListener;

    /**
     * These views are looked up from the inflated layout in showBillingDialog and stay null until
     * it has run; before then, showPurchaseError's access throws and is caught there.
     */
    private Button dismissButton;

    private RelativeLayout progressLayout;
    private RelativeLayout contentLayout;
    private TextView descriptionView;

    /**
     * Also writable through BillingManagerInjector; holds the ad-free flag and token that every
     * purchase path below updates.
     */
    @Inject AppPreferences adFreeSettings;

    /**
     * Package-private so DismissClickListener can reach it; each showBillingDialog call replaces
     * it, so only the latest dialog is held.
     */
    Dialog dialog;

    public BillingManager(Activity activity) {
        // Done first so that adFreeSettings is in place before any listener created below can
        // fire.
        BrowserApp.getAppComponent().injectBillingManager(this);

        this.activity = activity;
        // The builder is given the activity, has b() called and is given this object as its l_2;
        // a() then produces the client.
        com.android.billingclient.api.c_2.a_2 builder = c_2.c(activity);
        builder.b();
        builder.c(this);
        billingClient = builder.a();

        purchaseAckListener = new b_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult == null) {
                    return;
                }
                Log.e("BillingManager", "acknowedgePurchase:  " + billingResult.a());
            }
        };
    }

    /**
     * Asks billingClient.d for "inapp" items and hands the reported list to handlePurchases, which
     * can set the ad-free flag to true but never clears it.
     */
    public void queryInAppPurchases() {
        if (billingClient == null) {
            return;
        }
        n_2.a_2 params = n_2.a();
        params.b("inapp");

        billingClient.d(params.a(), (billingResult, purchaseList) -> handlePurchases(this, billingResult, purchaseList));
    }

    /**
     * Saves a token for each detail entry returned after a setup result of 0; unlike
     * showBillingDialog it shows no UI, and a non-zero code or a call to b() does nothing.
     */
    public void restorePurchases() {
        if (billingClient == null) {
            return;
        }

        e_2 listener = new e_2() {
            @Override
            public void a(g_2 billingResult) {

                // 0 is the code i() labels "success"; any other code ends the restore silently.
                if (billingResult.a() == 0) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("adfree");
                    p_2.a_2 params = p_2.c();
                    params.b(skuList);
                    params.c("inapp");

                    billingClient.e(
                            params.a(),
                            new q_2() {
                                @Override
                                public void a(g_2 billingResult, List<o_2> skuDetailsList) {
                                    if (billingResult.a() == 0 && skuDetailsList != null) {
                                        for (o_2 skuDetails : skuDetailsList) {
                                            // Called once per returned entry, in list order.
                                            adFreeSettings.saveAdFreeToken(skuDetails.b());
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void b() {}
        };
        billingClient.f(listener);
    }

    /**
     * Only when the result code is 0 and the list is non-null are the items checked: each item
     * whose a() is 1 sets the ad-free flag, and if its c() is false an a_2 built from its b() goes
     * to billingClient.a with purchaseAckListener. The analytics event below is logged on every
     * call, whatever the code.
     */
    public void i(g_2 billingResult, List<j_2> purchases) {
        if (billingResult.a() == 0 && purchases != null) {
            for (j_2 purchase : purchases) {
                if (purchase.a() == 1) {
                    adFreeSettings.setAdFreePurchased(true);
                    // An item whose c() is true is not sent again.
                    if (!purchase.c()) {
                        com.android.billingclient.api.a_2.a_3 params = a_2.b();
                        params.b(purchase.b());
                        a_2 ackParams = params.a();
                        billingClient.a(
                            ackParams,
                            purchaseAckListener);
                    }
                }
            }
        }

        // Maps the overall result code to a label for the "adfree_result" event; for example code
        // 1 logs "user cancel", and a code outside 0 to 4, such as 7, logs an empty string.
        String type;
        Bundle bundle = new Bundle();
        switch (billingResult.a()) {
            case 0:
                type = "success";
                break;

            case 1:
                type = "user cancel";
                break;

            case 2:
                type = "service unavailable";
                break;

            case 3:
                type = "billing api not support";
                break;

            case 4:
                type = "product not available";
                break;

            default:
                type = "";
        }
        bundle.putString("result", type);
        Analytics.getInstance().logEvent("adfree_result", bundle);
    }

    /**
     * Asks billingClient.e for the "adfree" inapp details. On code 0 with a list it closes the
     * dialog and starts the flow for each entry whose c() is "adfree"; otherwise the dialog goes
     * back to its content with the error text. In this code it is called from the setup listener
     * in showBillingDialog.
     */
    protected void checkAdFreePurchase() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("adfree");
        p_2.a_2 params = p_2.c();
        params.b(skuList);
        params.c("inapp");

        billingClient.e(
                params.a(),
                new q_2() {
                    @Override
                    public void a(g_2 billingResult, List<o_2> skuDetailsList) {
                        if (billingResult.a() == 0 && skuDetailsList != null) {
                            // The dialog closes before any flow starts, even when no entry matches
                            // "adfree", and in that case nothing further is shown.
                            if(dialog != null)
                                dialog.dismiss();
                            for (o_2 skuDetails : skuDetailsList) {
                                Log.e("BillingManager", "skeletal:  " + skuDetails.c() + "   " + skuDetails.a());
                                if ("adfree".equals(skuDetails.c())) {
                                    launchPurchaseFlow(skuDetails);
                                }
                            }
                        } else {
                            showPurchaseError();
                        }
                    }
                });
    }

    /**
     * When activity is null or finishing, the whole dialog block is skipped, including the network
     * check, and only the setup below runs.
     */
    public void showBillingDialog(final Runnable runnable) {
        if(null != activity && !activity.isFinishing()) {
            dialog = new Dialog(activity, R.style.DialogTheme);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            @SuppressLint({"InflateParams", "ResourceType"}) View d = inflater.inflate(R.layout.dialog_billing_layout, null);
            dialog.setContentView(d);
            Window window = dialog.getWindow();
            // Bottom gravity, the menu animation and a full-width, content-high layout make the
            // dialog sit along the bottom edge.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.main_menu_animStyle);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dismissButton = d.findViewById(R.id.dismiss);
            progressLayout = d.findViewById(R.id.progressbar);
            descriptionView = d.findViewById(R.id.description);
            contentLayout = d.findViewById(R.id.content);
            // The listener reads the dialog field at click time, so it closes whichever dialog the
            // latest showBillingDialog call created.
            dismissButton.setOnClickListener(new DismissClickListener(this));

            dialog.show();
            // Without a network connection the dialog keeps its content and no billing setup starts
            if (!NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
                return;
            }

            // The content is swapped for the progress view only when setup is about to start;
            // showPurchaseError swaps them back.
            if (contentLayout != null && progressLayout != null) {
                contentLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        e_2 listener = new e_2() {
            @Override
            public void a(g_2 billingResult) {
                Log.e("BillingManager", "billingSetUp  " + billingResult.a());
                // Code 0 leads to the product query; any other code, or a call to b(), shows the
                // error in the same dialog.
                if (billingResult.a() == 0) {
                    Runnable setupCallback = null;
                    if (setupCallback != null) {
                        setupCallback.run();
                    }
                    checkAdFreePurchase();
                } else {
                    showPurchaseError();
                }
            }

            @Override
            public void b() {
                showPurchaseError();
            }
        };
        billingClient.f(listener);
    }

    /**
     * The result code is not checked. The raw list is cast to k_2, each item's a() is turned into
     * a String array, and any entry equal to "adfree" sets the flag. A null or empty list leaves
     * the flag unchanged.
     */
    public static void handlePurchases(BillingManager billingManager, g_2 billingResult, List purchases) {
        // A null manager throws here, before the list is read.
        Objects.requireNonNull(billingManager);
        if (purchases != null && purchases.size() > 0) {
            for (k_2 purchase : (List<k_2>) purchases) {
                for (String productId : (String[]) purchase.a().toArray(new String[0])) {
                    if ("adfree".equals(productId)) {
                        billingManager.adFreeSettings.setAdFreePurchased(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the dialog from its progress state to its content and shows the error message. If
     * showBillingDialog has not created the views yet, the NullPointerException is caught and only
     * printed.
     */
    private void showPurchaseError() {
        try {
            contentLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            if (descriptionView != null) {
                descriptionView.setText(R.string.purchase_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds f_2 from the chosen o_2 and passes it with the activity to billingClient.b; an
     * activity without an intent is first given an empty one, so getIntent() is non-null for the
     * call.
     */
    private void launchPurchaseFlow(o_2 skuDetails) {
        f_2.a_2 params = f_2.a();
        params.b(skuDetails);
        f_2 flowParams = params.a();
        if (activity.getIntent() == null) {
            activity.setIntent(new Intent());
        }
        g_2 response =
                Objects.requireNonNull(billingClient.b(activity, flowParams));
        // Code 7, which i() would log with an empty label, is handled here like a completed
        // purchase: the user_buyed toast shows and the flag is set at once. A null response throws
        // from requireNonNull above.
        if (response.a() == 7) {
            Toast.makeText(BrowserApp.getInstance(), R.string.user_buyed, Toast.LENGTH_SHORT)
                    .show();
            adFreeSettings.setAdFreePurchased(true);
        }
    }
}
