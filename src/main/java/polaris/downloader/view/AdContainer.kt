package polaris.downloader.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The exit sheet's ad area (dialog_exit's exitad). A LinearLayout, as the downloads list's exit
 * sheet also reads it as one.
 */
class AdContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
