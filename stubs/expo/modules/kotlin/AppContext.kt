// Stand-in for Expo modules core's AppContext: what the host hands each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(
  val reactContext: Context?,
  /** Receives every event a module sends: module name, event name, body. */
  val onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> },
) : ActivityProvider {
  override var currentActivity: Activity? = null

  val activityProvider: ActivityProvider? get() = this
}
