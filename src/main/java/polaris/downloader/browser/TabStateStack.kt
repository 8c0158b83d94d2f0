/*
 * Collects saved tab state Bundles in a last-in stack.
 */
package polaris.downloader.browser

import android.os.Bundle
import java.util.Stack

class TabStateStack {

    private val savedStates = Stack<Bundle>()

    /**
     * Stack.add appends at the top and always returns true.
     */
    fun push(savedBundle: Bundle): Boolean {
        return savedStates.add(savedBundle)
    }

}
