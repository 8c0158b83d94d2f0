// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// BillingFlowParams and its builder (b(skuDetails), a() build).
package com.android.billingclient.api;

public class f_2 {
    public final o_2 skuDetails;

    private f_2(o_2 skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private o_2 details;

        public a_2 b(o_2 skuDetails) {
            this.details = skuDetails;
            return this;
        }

        public f_2 a() {
            return new f_2(details);
        }
    }
}
