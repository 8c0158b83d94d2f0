/*
 * Holds one quick-access entry: title, URL, icon reference, type, visit count and preset and
 * delete flags, in Serializable form. toString returns the title, so a default list display shows
 * the title.
 */
package polaris.downloader.home.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class QuickItem implements Serializable
{

    private static final long serialVersionUID = 2511290925194358549L;
    public boolean mIsPreset      = false;
    public boolean mDeleteFlag    = false;
    public String  mSerialNumber;
    public String  mTitle;
    public String  mUrl;
    public String  mIconUrl;
    public String  mType;
    // Not written with the item: a Bitmap cannot be serialized.
    public transient Bitmap mIconBitmap;
    public long    mVisitCount;

    @Override
    public String toString()
    {
        return mTitle;
    }
}
