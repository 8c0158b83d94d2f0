// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// SkuDetailsParams and its builder (b(skus), c(type), a() build).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class p_2 {
    public final List<String> skus;
    public final String type;

    private p_2(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        public a_2 b(List<String> skuList) {
            this.skus = new ArrayList<>(skuList);
            return this;
        }

        public a_2 c(String skuType) {
            this.type = skuType;
            return this;
        }

        public p_2 a() {
            return new p_2(skus, type);
        }
    }
}
