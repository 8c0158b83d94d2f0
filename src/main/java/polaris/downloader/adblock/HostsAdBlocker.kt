/*
 * Starts loading blocked hosts when constructed: AssetsAdBlockerLoadHostsFile gets this instance
 * and runs as a CompletableFromAction on diskScheduler.
 */
package polaris.downloader.adblock

import android.app.Application
import logging.Logger
import io.reactivex.internal.operators.completable.CompletableFromAction
import io.reactivex.Completable
import io.reactivex.Scheduler

/**
 * Ad blocker that loads its hosts file on the disk scheduler.
 */
class HostsAdBlocker(internal val application: Application, diskScheduler: Scheduler, private val logger : Logger) : AdBlocker {

    internal val hosts = HashSet<String>()

    init {
        val loadHosts: Completable = CompletableFromAction(AssetsAdBlockerLoadHostsFile(this))
        // subscribe() returns at once and the work runs on diskScheduler, so the constructor never
        // waits for the file.
        loadHosts
            .subscribeOn(diskScheduler)
            .subscribe()
    }
}
