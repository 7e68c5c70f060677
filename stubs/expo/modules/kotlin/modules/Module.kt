// Stand-in for the Expo modules runtime's Module base class. The host creates the module, hands it
// its AppContext, and calls what definition() declares.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Map<String, Any?>) {
        appContext.emit(name, body)
    }

    abstract fun definition(): ModuleDefinitionData
}
