/*
 * Loads every allow-list entry from the model on the given IO scheduler as soon as the store is
 * constructed, and maps the entry list to a hash set of their domains through a single shared
 * mapping object.
 */
package ads.allowlist

import io.reactivex.internal.operators.single.SingleMap
import adblock.AllowListEntry
import adblock.AllowListModel
import io.reactivex.Scheduler
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import logging.Logger

class AdBlockAllowListStore constructor(
  private val allowListModel: AllowListModel,
  ioScheduler: Scheduler,
  private val logger: Logger
) : AllowListRepository {

  init {
    SingleMap(allowListModel.allItems(), HostMapper)
      .subscribeOn(ioScheduler)
      .subscribe(Consumer<HashSet<String>> { })
  }

  private object HostMapper : Function<List<AllowListEntry>, HashSet<String>> {

    override fun apply(value: List<AllowListEntry>): HashSet<String> {
      // Duplicate domains collapse into one set element, and an empty entry list gives an empty
      // set.
      return value.map(AllowListEntry::domain).toHashSet()
    }
  }
}
