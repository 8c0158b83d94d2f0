// Stand-in for the Google Play Billing client (not served at the API this code uses), under the
// names the app calls it by.
// Purchase, as a purchase flow reports it: a() state (1 purchased), b() token, c() acknowledged.
// This stand-in never creates one; only a test builds it to report a purchase.
package com.android.billingclient.api;

public class j_2 {
    private final int state;
    private final String token;
    private final boolean acknowledged;

    public j_2(int state, String token, boolean acknowledged) {
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    public int a() {
        return state;
    }

    public String b() {
        return token;
    }

    public boolean c() {
        return acknowledged;
    }
}
