/*
 * Forwards a row click to the adapter's item-click callback, passing along the item that was bound
 * to that row.
 */
package ui.list

import android.view.View

internal class ItemClickListener<T> constructor(
  private val adapter: SimpleListAdapter<T>,
  private val item: T
) : View.OnClickListener {

  override fun onClick(v: View?) {
    // The callback is looked up at click time, so one that is set or changed after binding still
    // takes effect.
    adapter.itemClickListener?.invoke(item)
  }
}
