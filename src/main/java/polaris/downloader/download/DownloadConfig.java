/*
 * Gathers process-wide download values: a fixed locale list whose indexes follow the settings
 * array, two mutable static flags, and the User-Agent used when a download row carries none.
 * Everything is static, so each value is shared by every screen and service in the process and
 * goes back to its starting value when the process restarts.
 */
package polaris.downloader.download;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * App-wide download settings and state.
 */
public final class DownloadConfig {

    /**
     * The languages the app can be shown in, in the order of the language list in the settings
     * (R.array.language_options). Index 0 is a place holder for the device's own language.
     */
    public static final List<Locale> LANGUAGES = Collections.unmodifiableList(Arrays.asList(
            Locale.ROOT,
            Locale.ENGLISH,
            new Locale("es"),
            new Locale("pt"),
            Locale.FRENCH,
            Locale.GERMAN,
            Locale.ITALIAN,
            new Locale("ru"),
            new Locale("ar"),
            new Locale("hi"),
            new Locale("in"),
            new Locale("vi"),
            new Locale("th"),
            new Locale("tr"),
            Locale.JAPANESE,
            Locale.KOREAN,
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE));

    /** True while the sniffed-video dialog is showing, so only one opens at a time. */
    public static boolean isSnifferShown;

    /**
     * Mutable and on from the start. It is one value shared by every reader in the process.
     */
    public static boolean enabled = true;

    /** The User-Agent of a download whose row gives none. */
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 10; Mobile) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36";

    /**
     * Private constructor, since the class has only static members.
     */
    private DownloadConfig() {
    }
}
