/*
 * Wires the views in onViewCreated and keeps the page's state: the progress dialog, the web view
 * used for parsing and a main-looper handler. The companion's @JvmStatic helpers each take the
 * fragment as owner, so the listener and task objects built here can reach that state. The flow
 * runs from a link in the field, through the permission request, to handleParsedUrl, which shows
 * progress and starts the parse. A result on the handler then closes the progress.
 */
package linkdownload

import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.utils.PermissionHelper
import polaris.downloader.download.DownloadUtils
import utils.BackgroundExecutor
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * The download-by-link page: a field for a video's link, Paste and Download. Download shows a
 * "checking URL" progress while FacebookVideoParser reads the link's page off the main thread;
 * the parser answers on the message handler, 101 for found and 102 for not found, and either
 * closes the progress.
 */
class LinkDownloadFragment : Fragment() {
    var progressDialog: ProgressDialog? = null
    private var parseWebView: WebView? = null
    /**
     * The handler is made at construction on the main looper, so results are handled on the UI
     * thread whichever thread sends them.
     */
    private val messageHandler: Handler = ParseResultHandler(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_link_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parseWebView = view.findViewById(R.id.parse_web)
        view.findViewById<View>(R.id.paste).setOnClickListener(PasteClickListener(this))
        view.findViewById<View>(R.id.download).setOnClickListener(DownloadClickListener(this))
        // Type 0 marks a start from the clipboard notification, whose link is in the clipboard.
        if (activity?.intent?.getIntExtra("KEY_EXTRA_TYPE", -1) == 0) {
            handleIncomingLinks()
        }
        // Also runs when no link came in, so the guide starts out right for an empty field.
        updateGuideLayout()
    }

    /**
     * The guide shows while the field holds no link.
     */
    fun updateGuideLayout() {
        // Returns quietly when the view is gone, so a late call after onDestroyView does nothing.
        val root = view ?: return
        val empty = root.findViewById<EditText>(R.id.url_edit).text.isEmpty()
        root.findViewById<View>(R.id.link_guide).visibility = if (empty) View.VISIBLE else View.GONE
    }

    /**
     * Puts the video link that the clipboard holds, which the clipboard notification told of,
     * into the field.
     */
    fun handleIncomingLinks() {
        // Only the first http or https link in the clipboard text counts; no clip, no text or no
        // link leaves the field as it is.
        val link = findLink(clipboardText(this)) ?: return
        // A link that DownloadUtils.isValid rejects is dropped without a message.
        if (DownloadUtils.isValid(link)) {
            view?.findViewById<EditText>(R.id.url_edit)?.setText(link)
            updateGuideLayout()
        }
    }

    interface ShareCallback {
        fun onShown()
    }

    private class ParseResultHandler(private val owner: LinkDownloadFragment) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Both result codes end the same way, by dismissing the progress; any other message is
            // ignored.
            if (msg.what == 101 || msg.what == 102) {
                DismissProgressTask(owner).run()
            }
        }
    }

    companion object {
        private val LINK = Regex("https?://\\S+")

        private fun findLink(text: String?): String? {
            return if (text == null) null else LINK.find(text)?.value
        }

        private fun clipboardText(owner: LinkDownloadFragment): String? {
            // requireContext throws when the fragment is not attached.
            val manager = owner.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = manager.primaryClip ?: return null
            // A clip can have no items, and the first item's text can be null, as for a clip that
            // holds only a URI; both give null.
            if (clip.itemCount == 0) {
                return null
            }
            return clip.getItemAt(0).text?.toString()
        }

        @JvmStatic
        fun pasteFromClipboard(owner: LinkDownloadFragment) {
            // Unlike handleIncomingLinks, this puts the whole clipboard text in the field, link or
            // not.
            val text = clipboardText(owner) ?: return
            owner.view?.findViewById<EditText>(R.id.url_edit)?.setText(text)
            owner.updateGuideLayout()
        }

        /**
         * True when the field holds a video link as it is, which goes to the parser once storage
         * is allowed; other text is first searched for a link by processLink.
         */
        @JvmStatic
        fun isValidLink(owner: LinkDownloadFragment, url: String): Boolean {
            // The answer depends only on DownloadUtils.isValid of the text as typed.
            return DownloadUtils.isValid(url)
        }

        @JvmStatic
        fun getHostActivity(owner: LinkDownloadFragment): Context {
            // The return type is Context, but the value is the hosting activity; this throws when
            // the fragment is detached.
            return owner.requireActivity()
        }

        /**
         * Takes the first link out of the text. A video link replaces the text in the field and
         * is parsed once storage is allowed; without one a toast says no link was found.
         */
        @JvmStatic
        fun processLink(owner: LinkDownloadFragment, text: String) {
            val link = findLink(text)
            // A missing link and a rejected one get the same toast and stop here, and the field
            // keeps what was typed.
            if (link == null || !DownloadUtils.isValid(link)) {
                Toast.makeText(getHostActivity(owner), R.string.no_link_found, Toast.LENGTH_SHORT).show()
                return
            }
            owner.view?.findViewById<EditText>(R.id.url_edit)?.setText(link)
            // The field is set before the permission request, so it shows the link whatever the
            // answer; LinkDownloadStarter is built with that same link.
            PermissionHelper.requestStoragePermission(LinkDownloadStarter(owner, link), NoOpCallback())
        }

        @JvmStatic
        fun handleParsedUrl(owner: LinkDownloadFragment, url: String) {
            // The progress is posted to the UI thread first, since callers may be on another
            // thread; the parse then runs on BackgroundExecutor, and its answer reaches
            // messageHandler, which dismisses the progress.
            owner.requireActivity().runOnUiThread(ShowProgressTask(owner))
            BackgroundExecutor.execute(ParseUrlTask(owner, url))
        }

        @JvmStatic
        fun getWebView(owner: LinkDownloadFragment): WebView {
            // !! throws when this is called before onViewCreated has found the web view.
            return owner.parseWebView!!
        }

        @JvmStatic
        fun getMessageHandler(owner: LinkDownloadFragment): Handler {
            // The same handler serves for the fragment's whole life, so parse results from any
            // thread land on the main looper.
            return owner.messageHandler
        }
    }
}
