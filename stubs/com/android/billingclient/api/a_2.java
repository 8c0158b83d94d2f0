// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// AcknowledgePurchaseParams and its builder (b(token), a() build).
package com.android.billingclient.api;

public class a_2 {
    public final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_3 b() {
        return new a_3();
    }

    public static class a_3 {
        private String token;

        public a_3 b(String purchaseToken) {
            this.token = purchaseToken;
            return this;
        }

        /**
         * With no token set, this stub builds params whose token is null; the Play Billing builder
         * instead throws IllegalArgumentException when the purchase token is missing.
         */
        public a_2 a() {
            return new a_2(token);
        }
    }
}
