// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// BillingClient. This stand-in answers as a device without Play billing: setup reports billing
// unavailable (3), purchases queries answer no purchases, price queries no price, and a purchase flow
// does not start. It never reports a purchase to its listener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class c_2 {
    public static final int BILLING_UNAVAILABLE = 3;

    private final l_2 purchasesUpdatedListener;

    private c_2(l_2 listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static a_2 c(Context context) {
        // The context is ignored in this stub; Play Billing's builder keeps it to bind to the Play
        // Store service.
        return new a_2();
    }

    /** startConnection */
    public void f(e_2 listener) {
        listener.a(new g_2(BILLING_UNAVAILABLE));
    }

    /** queryPurchasesAsync */
    public void d(n_2 params, m_2 listener) {
        listener.a(new g_2(BILLING_UNAVAILABLE), new ArrayList<>());
    }

    /** querySkuDetailsAsync */
    public void e(p_2 params, q_2 listener) {
        listener.a(new g_2(BILLING_UNAVAILABLE), null);
    }

    /** launchBillingFlow */
    public g_2 b(Activity activity, f_2 params) {
        return new g_2(BILLING_UNAVAILABLE);
    }

    /** acknowledgePurchase */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        listener.a(new g_2(BILLING_UNAVAILABLE));
    }

    /** Builder: b() enablePendingPurchases, c(listener) setListener, a() build. */
    public static class a_2 {
        private l_2 listener;

        public a_2 b() {
            return this;
        }

        public a_2 c(l_2 listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() {
            // Builds even with no listener set and without b() having been called, where Play
            // Billing's build throws IllegalArgumentException in either case.
            return new c_2(listener);
        }
    }
}
