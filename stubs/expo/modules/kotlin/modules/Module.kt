package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** Stand-in for Expo's Module. */
abstract class Module {
    val appContext = AppContext

    abstract fun definition(): ModuleDefinition
}
