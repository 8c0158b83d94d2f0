/*
 * Click listener that sends every click to the fragment's static paste helper and ignores which
 * view was clicked.
 */
package linkdownload

import android.view.View

internal class PasteClickListener(
    private val owner: LinkDownloadFragment
) : View.OnClickListener {
    /**
     * Clicking pastes from the clipboard into the fragment.
     */
    override fun onClick(view: View) {
        LinkDownloadFragment.pasteFromClipboard(owner)
    }
}
