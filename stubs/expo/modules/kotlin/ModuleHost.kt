// Stand-in for the part of the Expo modules runtime that loads an app's native modules: it reads
// expo-module.config.json, creates each Android module that it names, hands it an AppContext, and
// lets the app call the module's functions by name and shut the modules down.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject

class ModuleHost(config: File, context: Context?) {
    val appContext = AppContext(context)

    /** Each module's definition under the name that it gives itself. */
    val modules: Map<String, ModuleDefinitionData>

    init {
        val classNames = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        modules = (0 until classNames.length()).associate { i ->
            val module = Class.forName(classNames.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = appContext
            module.definition().let { it.name to it }
        }
    }

    fun destroy() {
        modules.values.forEach { it.destroy() }
    }
}
