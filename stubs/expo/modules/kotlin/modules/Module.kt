// Stand-in for Expo modules core's Module: the base class of every native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** The definition the host works with, built once. */
  val moduleDefinition: ModuleDefinitionData by lazy { definition() }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(moduleDefinition.name, name, body)
  }
}
