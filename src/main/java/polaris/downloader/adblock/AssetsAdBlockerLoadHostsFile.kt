/*
 * Runs as an RxJava Action and fills the blocker's shared host set from a bundled asset. Comments
 * are cut from each line, and only the last whitespace-separated word of what remains is kept.
 */
package polaris.downloader.adblock

import io.reactivex.functions.Action
import java.io.FileNotFoundException

/**
 * Reads the blocked hosts from the hosts file in the assets, one "address host" or bare host a
 * line, into the blocker. Without such a file the set stays empty.
 */
class AssetsAdBlockerLoadHostsFile(private val blocker: HostsAdBlocker) : Action {

    override fun run() {
        val lines = try {
            blocker.application.assets.open(HOSTS_FILE).bufferedReader().use { it.readLines() }
        } catch (e: FileNotFoundException) {
            // Only a missing asset is tolerated; any other IO error propagates out of run.
            return
        }
        val hosts = lines.asSequence()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .map { it.split(WHITESPACE).last() }
            .toList()
        // Adds under a lock on the set itself, so code that reads it under the same lock sees all
        // the new hosts at once or none of them.
        synchronized(blocker.hosts) {
            blocker.hosts.addAll(hosts)
        }
    }

    private companion object {
        const val HOSTS_FILE = "hosts.txt"
        val WHITESPACE = Regex("\\s+")
    }
}
