// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// SkuDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface q_2 {
    void a(g_2 billingResult, List<o_2> skuDetailsList);
}
