// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// SkuDetails: c() product id, a() type, b() price.
package com.android.billingclient.api;

public class o_2 {
    private final String sku;
    private final String type;
    private final String price;

    public o_2(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String a() {
        return type;
    }

    public String b() {
        return price;
    }

    public String c() {
        return sku;
    }
}
