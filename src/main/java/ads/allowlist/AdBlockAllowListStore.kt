package ads.allowlist

import io.reactivex.internal.operators.single.SingleMap
import adblock.AllowListEntry
import adblock.AllowListModel
import reactive.Scheduler
import functions.Consumer
import functions.Mapper
import logging.Logger

class AdBlockAllowListStore constructor(
  private val allowListModel: AllowListModel,
  ioScheduler: Scheduler,
  private val logger: Logger
) : AllowListRepository {

  init {
    HashSet<String>()
    SingleMap(allowListModel.allItems(), HostMapper)
      .d(ioScheduler)
      .a(Consumer<HashSet<String>> { })
  }

  /**
   * Collects entry domains into a set, so duplicate entries collapse into one host, and an empty
   * list yields an empty set.
   */
  private object HostMapper : Mapper<List<AllowListEntry>, HashSet<String>> {

    override fun apply(value: List<AllowListEntry>): HashSet<String> {
      return value.map(AllowListEntry::domain).toHashSet()
    }
  }
}
