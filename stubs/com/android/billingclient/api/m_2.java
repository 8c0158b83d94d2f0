// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// PurchasesResponseListener: the answer to a purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {
    void a(g_2 billingResult, List<k_2> purchases);
}
