// Stand-in for the Expo modules runtime's AppContext, which the host hands to each module: the
// Android context, and the way a module's events reach the host's listeners.
package expo.modules.kotlin

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?) {
    private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()

    /** The host's side: receives every event that a module sends, with its name and body. */
    fun addListener(listener: (String, Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    internal fun emit(name: String, body: Map<String, Any?>) {
        listeners.forEach { it(name, body) }
    }
}
