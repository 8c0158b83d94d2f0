// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// BillingClientStateListener: a() setup finished, b() disconnected.
package com.android.billingclient.api;

public interface e_2 {
    void a(g_2 billingResult);

    void b();
}
