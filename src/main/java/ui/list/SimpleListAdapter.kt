/*
 * Shows items in a RecyclerView as single text rows, using the supplied function to turn each item
 * into its label. Each bind attaches a new ItemClickListener that holds that row's item and reads
 * the adapter's callback only when the row is clicked.
 */
package ui.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fn.core.UnaryFunction
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class SimpleListAdapter<T> constructor(
  listItems: List<T>,
  private val convertToString: UnaryFunction<T, String>
) : RecyclerView.Adapter<SimpleViewHolder>() {

  /**
   * The reference to the given list is kept as is, so any later change to that list shows up in
   * both the item count and binding.
   */
  private val items: List<T> = listItems

  /**
   * While this is null, row clicks do nothing.
   */
  var itemClickListener: UnaryFunction<T, Unit>? = null

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
    val item = items[position]
    holder.titleText.text = convertToString(item)
    // Rebinding a recycled row replaces its old listener, so the row never reports the item it
    // showed before.
    holder.itemView.setOnClickListener(ItemClickListener(this, item))
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
    val context = parent.context
    val inflater = LayoutInflater.from(context)
    // attachToRoot is false because RecyclerView adds the row view to the parent itself.
    val view = inflater.inflate(R.layout.simple_list_item, parent, false)
    return SimpleViewHolder(view)
  }

}
