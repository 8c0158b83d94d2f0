/*
 * Reads the domain set saved under "domains" and turns each domain into an AllowListEntry, doing
 * the read only when the returned Single is subscribed.
 */
package adblock

import android.app.Application
import android.content.Context
import io.reactivex.Single

/**
 * The ad-block allow list, kept as a set of domains in the app's "allow_list" preferences.
 */
class AllowListModel(private val application: Application) {

    /**
     * Each subscription reads the preferences again. A missing key falls back to the empty
     * default, so the !! never sees null and the list is empty. The list order follows the stored
     * set, so no order is guaranteed.
     */
    fun allItems(): Single<List<AllowListEntry>> = Single.fromCallable {
        application.getSharedPreferences("allow_list", Context.MODE_PRIVATE)
            .getStringSet("domains", emptySet())!!
            .map { AllowListEntry(it) }
    }
}
