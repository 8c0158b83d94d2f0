/*
 * Plain data holder whose public fields Gson fills by name. Fields missing from the JSON stay
 * null, or 0 for updateType, which matches none of the listed modes.
 */
package update;

/**
 * The remote update_home_show value, read with Gson: the installed version range that sees the
 * prompt, its texts, and updateType, the prompt mode UpdateCheckTask takes (1 notification,
 * 2 optional dialog, 3 forced dialog).
 */
public class UpdateConfig {
    public String minVersion;
    public String maxVersion;
    public String updateTitle;
    public String updateInfo;
    public int updateType;
}
