/*
 * Joins two strings, the first before the second.
 */
package common;

public final class StringFormatter {

    private StringFormatter() {
    }

    public static String concat(String first, String second) {
        return String.valueOf(first) + second;
    }
}
