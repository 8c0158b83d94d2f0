/*
 * Holds one list row and looks up its title TextView once, when the holder is created, so that
 * each later bind reuses that view.
 */
package ui.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class SimpleViewHolder constructor(
  view: View
) : RecyclerView.ViewHolder(view) {

  val titleText: TextView = view.findViewById(R.id.title_text)
}
