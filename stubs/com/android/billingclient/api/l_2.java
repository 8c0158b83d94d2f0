// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// PurchasesUpdatedListener: i() reports the result of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface l_2 {
    void i(g_2 billingResult, List<j_2> purchases);
}
