/*
 * Checks that SimpleListAdapter shows each row through its title function and passes the original
 * item, not the title, to the click listener.
 */
package ui.list

import android.content.Context
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import fn.core.UnaryFunction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleListAdapterTest {
    @Test
    fun rowShowsItsTitleAndATapReachesTheListenerSetAfterBinding() {
        val context: Context = RuntimeEnvironment.getApplication()
        // An AppCompat theme is set so that the row layout can inflate.
        context.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val adapter = SimpleListAdapter(listOf("Share", "Copy link"), object : UnaryFunction<String, String> {
            override fun invoke(p: String) = p.uppercase()
        })
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("COPY LINK", holder.titleText.text.toString())
        val tapped = mutableListOf<String>()
        // Set only after binding, so the row's click must look up the listener when it is tapped.
        adapter.itemClickListener = object : UnaryFunction<String, Unit> {
            override fun invoke(p: String) { tapped.add(p) }
        }
        holder.itemView.performClick()
        assertEquals(listOf("Copy link"), tapped)
        assertEquals(2, adapter.itemCount)
    }
}
