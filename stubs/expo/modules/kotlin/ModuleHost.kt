// Stand-in for the Expo runtime's part that holds the modules: it creates them, gives each its
// app context, runs their lifecycle blocks and calls their functions by name with JS values.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module

class ModuleHost(
  context: Context,
  moduleClasses: List<String>,
  onEvent: (String, String, Map<String, Any?>?) -> Unit,
) {
  val appContext = AppContext(context, onEvent)

  val modules: Map<String, Module> = moduleClasses
    .map { Class.forName(it).getDeclaredConstructor().newInstance() as Module }
    .onEach { it.appContext = appContext }
    .associateBy { it.moduleDefinition.name }

  fun create(activity: Activity?) {
    appContext.currentActivity = activity
    modules.values.forEach { module -> module.moduleDefinition.onCreate.forEach { it() } }
  }

  fun enterBackground() = modules.values.forEach { module ->
    module.moduleDefinition.onActivityEntersBackground.forEach { it() }
  }

  fun enterForeground() = modules.values.forEach { module ->
    module.moduleDefinition.onActivityEntersForeground.forEach { it() }
  }

  fun destroy() = modules.values.forEach { module -> module.moduleDefinition.onDestroy.forEach { it() } }

  /** Calls [function] of [module]; an unknown module or function rejects the promise. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val definition = modules[module]?.moduleDefinition
      ?: return promise.reject("ERR_MODULE_NOT_FOUND", "No native module '$module'", null)
    val target = definition.functions[function]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module has no function '$function'", null)
    target.call(args, promise)
  }
}
