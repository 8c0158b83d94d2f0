// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// BillingResult: a() is the response code (0 OK, 3 billing unavailable, ...).
package com.android.billingclient.api;

public class g_2 {
    private final int responseCode;

    public g_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
