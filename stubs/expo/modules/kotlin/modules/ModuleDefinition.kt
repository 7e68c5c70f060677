// Stand-in for the Expo modules runtime's ModuleDefinition builder: it records the functions and
// the OnDestroy block that a module declares, so that the host can call them by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData internal constructor() {
    var name: String = ""
        private set
    private val functions = mutableMapOf<String, () -> Any?>()
    private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
    private var onDestroy: () -> Unit = {}

    fun Name(name: String) {
        this.name = name
    }

    /** Every event that the module sends reaches the host's listeners, so the names are not kept. */
    fun Events(vararg names: String) {}

    /**
     * Only zero-argument bodies are kept here; Expo's builder also takes Functions with arguments.
     */
    fun Function(name: String, body: () -> Any?) {
        functions[name] = body
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        // In this stub the body runs synchronously inside callAsync, whereas Expo runs
        // AsyncFunctions on a background thread.
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    fun AsyncFunction(name: String, body: (String, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as String, promise) }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    /** The host's side: runs a Function and returns its value. */
    fun call(name: String): Any? = functions.getValue(name)()

    /** The host's side: starts an AsyncFunction with its arguments and returns its promise. */
    fun callAsync(name: String, vararg args: Any?): Promise =
        Promise().also { asyncFunctions.getValue(name)(args.toList(), it) }

    fun destroy() {
        onDestroy()
    }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionData().apply(block)
