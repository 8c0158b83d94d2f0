// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// QueryPurchasesParams and its builder (b(productType), a() build).
package com.android.billingclient.api;

public class n_2 {
    public final String productType;

    private n_2(String productType) {
        this.productType = productType;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private String type;

        public a_2 b(String productType) {
            this.type = productType;
            return this;
        }

        public n_2 a() {
            return new n_2(type);
        }
    }
}
