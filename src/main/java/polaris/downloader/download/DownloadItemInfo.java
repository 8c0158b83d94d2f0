/*
 * A plain Serializable data holder with public mutable fields, so list code can write status and
 * counts directly. Its only logic derives the file name and the percentages. mTotalBytes starts at
 * -1, meaning unknown, and mDate starts at the moment the object is created.
 */
package polaris.downloader.download;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * One row of the downloads list: what the list, the notifications and the player read.
 * mStatus and mReason are public values (see DownloadStatusUtil).
 */
public class DownloadItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long mId;
    public String mUrl;
    public String mWebsite;
    public String mReferer;
    public String mMediaType;
    public String mFilePath;
    public int mStatus;
    public int mReason;
    public int mContinuingState;
    public long mCurrentBytes;
    /**
     * Stays -1 until the size is known; percent then returns 0.
     */
    public long mTotalBytes = -1;
    public long mBoostedBytes;
    /**
     * The creation time of this object, unless code overwrites it.
     */
    public Date mDate = new Date();

    public String getFileName() {
        // Empty when there is no path; otherwise the last segment of the path.
        return mFilePath == null ? "" : new File(mFilePath).getName();
    }

    /**
     * Percent done, 0 to 100; 0 while the size is unknown.
     */
    public float getProgress() {
        return percent(mCurrentBytes);
    }

    /**
     * Percent of the boosted count, at most 100.
     */
    public float getBoostedProgress() {
        return percent(mBoostedBytes);
    }

    private float percent(long bytes) {
        // A zero total and a -1 total both give 0, which also avoids dividing by zero.
        if (mTotalBytes <= 0) {
            return 0f;
        }
        // Example: 250 of 1000 bytes gives 25.0, while 1500 of 1000 gives min(100, 150) = 100.
        return Math.min(100f, bytes * 100f / mTotalBytes);
    }
}
