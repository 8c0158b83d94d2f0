/*
 * Provides a singleton gallery close listener whose onClose callback does nothing.
 */
package polaris.downloader.ui

import app.gallery.GalleryAdapter

internal object EmptyGalleryCallback : GalleryAdapter.OnCloseListener {
    override fun onClose() {
    }
}
