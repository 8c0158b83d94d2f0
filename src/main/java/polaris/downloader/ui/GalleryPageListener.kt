/*
 * Page-change listener given to the gallery pager; all three callbacks are empty, so page
 * scrolling and selection trigger nothing.
 */
package polaris.downloader.ui

import androidx.viewpager.widget.ViewPager

internal class GalleryPageListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { // nothing to do
    }

    override fun onPageSelected(position: Int) { // nothing to do
    }
}
