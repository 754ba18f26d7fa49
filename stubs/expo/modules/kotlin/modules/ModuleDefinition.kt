package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

/** Stand-in for Expo's module definition DSL: the module's name and its async functions. */
@Suppress("UNCHECKED_CAST", "FunctionName")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
    var name = ""
    val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

    init {
        body()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) {
        // Expo checks each argument's type; this unchecked cast fails only where the argument is
        // used.
        functions[name] = { a, promise -> body(a[0] as A, a[1] as B, promise) }
    }

    fun <A, B, C, D> AsyncFunction(name: String, body: (A, B, C, D, Promise) -> Unit) {
        functions[name] = { a, promise -> body(a[0] as A, a[1] as B, a[2] as C, a[3] as D, promise) }
    }
}
