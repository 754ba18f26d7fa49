package expo.modules.kotlin

import android.app.Activity
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

/** Stand-in for Expo's app context and JavaScript bridge: creates the modules of expo-module.config.json and calls them. */
object AppContext {
    var currentActivity: Activity? = null

    val throwingActivity: Activity
        get() = currentActivity ?: throw CodedException("The current activity is no longer available")

    private val modules by lazy {
        val config = JSONObject(javaClass.getResource("/expo-module.config.json")!!.readText())
        val names = config.getJSONObject("android").getJSONArray("modules")
        (0 until names.length()).map { (Class.forName(names.getString(it)).newInstance() as Module).definition() }.associateBy { it.name }
    }

    /**
     * Expo runs async functions off the JavaScript thread; here they run on the caller's thread.
     */
    fun call(module: String, function: String, vararg args: Any?) = Promise().also { modules[module]!!.functions[function]!!(args.toList(), it) }
}
