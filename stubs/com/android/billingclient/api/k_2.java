// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// Purchase, as a purchases query reports it: a() its product ids. This stand-in never creates one;
// only a test builds it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class k_2 {
    private final List<String> products;

    public k_2(List<String> products) {
        this.products = new ArrayList<>(products);
    }

    public List<String> a() {
        return products;
    }
}
