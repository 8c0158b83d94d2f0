// Stand-in for the AppLovin MAX SDK (not served): a load error with its code and message.
package com.applovin.mediation;

public class MaxError {
    /** The code this stand-in reports: no ad to show. */
    public static final int NO_FILL = 204;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
