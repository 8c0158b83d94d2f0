/*
 * Hashes a URL's UTF-8 bytes with MD5 and writes the 16 bytes as 32 lower-case hex digits, so the
 * same URL always gives the same name.
 */
package helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a URL into a name that is safe for a file: the MD5 of the URL in hex.
 */
public final class UrlHasher {

    private UrlHasher() {
    }

    public static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first; the & 0xF keeps a negative byte
                // such as 0xAB from sign-extending, so it gives "ab".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // When MD5 is not available, the hex of String.hashCode is used, at most 8 digits.
            return Integer.toHexString(String.valueOf(url).hashCode());
        }
    }
}
