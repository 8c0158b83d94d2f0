/*
 * Maps the raw status codes that download runs write to the store onto the smaller public status
 * set plus a reason code. It uses two parallel switches over the same raw codes. A raw code added
 * to only one of them falls into the default branch of the other.
 */
package polaris.downloader.download;

/**
 * Converts a stored (raw) status code into the public status and reason the list and the
 * notifications read. Public statuses: 1 pending, 2 running, 4 paused, 8 done, 16 failed.
 */
public final class DownloadStatusUtil {

    private DownloadStatusUtil() {
    }

    /**
     * Every raw code not listed counts as failed, including all 4xx and 489 to 497. For example,
     * raw 404 gives 16 here, and toReason gives 1003 for it.
     */
    public static int toStatus(int raw) {
        switch (raw) {
            case 0:
            case 90:
            case 189:
            case 190:
                return 1;
            case 191:
            case 192:
            case 193:
                return 2;
            case 188:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
                return 4;
            case 200:
                return 8;
            default:
                return 16;
        }
    }

    /**
     * Reasons: running 3 = pausing; paused 11 retry wait, 12 no connectivity, 13 no Wi-Fi,
     * 1006 no space; failed 1001 file error, 1002 unhandled response, 1003 HTTP error,
     * 1004 data error, 1005 too many redirects, 1007 storage not mounted, 1008 cannot resume,
     * 1000 unknown.
     */
    public static int toReason(int raw) {
        // Waiting and running states without detail, and 200, give reason 0. So 193 is running
        // with reason 3, while 194 is paused with reason 0.
        switch (raw) {
            case 0:
            case 90:
            case 189:
            case 190:
            case 191:
            case 192:
            case 188:
            case 194:
            case 200:
                return 0;
            case 193:
                return 3;
            case 195:
                return 11;
            case 196:
                return 12;
            case 197:
                return 13;
            case 198:
                return 1006;
            case 489:
                return 1008;
            case 492:
                return 1001;
            case 199:
                return 1007;
            case 493:
            case 494:
                return 1002;
            case 495:
                return 1004;
            case 497:
                return 1005;
            default:
                // Only raw codes not matched above reach this range test. So 489 still gives 1008
                // and 492 gives 1001, not 1003, while anything outside 400..499, such as 500,
                // gives 1000.
                if (raw >= 400 && raw < 500) {
                    return 1003;
                }
                return 1000;
        }
    }
}
