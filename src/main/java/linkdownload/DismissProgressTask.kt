/*
 * Dismisses the owner's progress dialog when run, doing nothing if none exists.
 */
package linkdownload

internal class DismissProgressTask(
    private val owner: LinkDownloadFragment
) : Runnable {
    override fun run() {
        owner.progressDialog?.dismiss()
    }
}
