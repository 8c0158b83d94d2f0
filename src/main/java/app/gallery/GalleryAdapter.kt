/*
 * Supplies a ViewPager with one ImageView per item, created in instantiateItem and removed in
 * destroyItem. Each page's key object is its view itself, which is why isViewFromObject compares
 * identity.
 */
package app.gallery

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import polaris.downloader.download.DownloadItemInfo
import java.io.File

/**
 * Pages of the gallery: one full-size picture per downloaded file, loaded from its mFilePath. A tap
 * on a picture reports onClose to the listener.
 */
class GalleryAdapter(
    private val activity: Activity,
    private val items: ArrayList<DownloadItemInfo>,
    private val onCloseListener: OnCloseListener?
) : PagerAdapter() {

    interface OnCloseListener {
        fun onClose()
    }

    /**
     * The list is read live, so after items changes the adapter still needs notifyDataSetChanged
     * before the pager sees it.
     */
    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // With no listener, a tap does nothing.
        imageView.setOnClickListener { onCloseListener?.onClose() }
        val path = items[position].mFilePath
        // A null path leaves the page blank but still tappable; otherwise Glide loads the file
        // into the view.
        if (path != null) {
            Glide.with(activity).load(File(path)).into(imageView)
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem returned the view itself as the page key.
        container.removeView(obj as View)
    }
}
