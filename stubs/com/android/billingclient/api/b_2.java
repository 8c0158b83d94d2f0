// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

public interface b_2 {
    void a(g_2 billingResult);
}
