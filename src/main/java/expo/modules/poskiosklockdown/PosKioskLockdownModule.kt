/*
 * Exposes three async calls to JavaScript that lock an Android device into this app, unlock it,
 * and report its state. Each call is posted to the main thread and runs a block that returns a map
 * saying whether the app is device owner and whether lock task mode is on; the promise resolves
 * with that map or rejects. Entering keeps the screen on and, for a device owner, allows only this
 * package in lock task, makes a bundled home activity the persistent default and starts lock task.
 * Exit stops lock task first, then removes those settings and relaunches the app.
 */
package expo.modules.poskiosklockdown

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PosKioskLockdownModule : Module() {
  /**
   * Set only when enter had an activity and added the keep-screen-on flag, so exit clears the flag
   * only in that case.
   */
  @Volatile
  private var kioskActive = false

  override fun definition() = ModuleDefinition {
    Name("PosKioskLockdown")

    AsyncFunction("enter") { promise: Promise ->
      runAndResolve(promise) {
        val activity = appContext.currentActivity
        // Without a current activity, device-owner setup still runs but lock task is not started.
        val context = activity ?: resolveContext()
        if (activity != null) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          kioskActive = true
        }
        // The policy calls below need device-owner rights; on other devices enter only keeps the
        // screen on and reports status.
        if (isDeviceOwnerApp(context)) {
          enableKiosk(context, activity)
        }
        buildStatusMap(context)
      }
    }

    AsyncFunction("exit") { promise: Promise ->
      runAndResolve(promise) {
        val activity = appContext.currentActivity
        val context = activity ?: resolveContext()
        if (isDeviceOwnerApp(context)) {
          disableKiosk(context, activity)
        }
        if (activity != null && kioskActive) {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          kioskActive = false
        }
        buildStatusMap(context)
      }
    }

    AsyncFunction("status") { promise: Promise ->
      runAndResolve(promise) {
        buildStatusMap(resolveContext())
      }
    }
  }

  companion object {
    /**
     * Any Throwable from the block, such as a missing context or a failing policy call, rejects
     * with code E_KIOSK_LOCKDOWN; the message falls back to the exception's class name.
     */
    private fun resolvePromise(promise: Promise, block: () -> Map<String, Any>) {
      try {
        promise.resolve(block())
      } catch (error: Throwable) {
        Log.w("PosKioskLockdown", "kiosk lockdown", error)
        promise.reject(
          "E_KIOSK_LOCKDOWN",
          error.message ?: error::class.java.simpleName,
          error
        )
      }
    }

    /**
     * Runs from a delayed callback with no promise to reject, so failures are only logged.
     */
    private fun launchIntentInApp(context: Context, intent: Intent) {
      try {
        context.startActivity(intent)
      } catch (error: Throwable) {
        Log.w("PosKioskLockdown", "kiosk lockdown: could not bring the app back", error)
      }
    }
  }

  private fun runAndResolve(
    promise: Promise,
    block: () -> Map<String, Any>
  ) {
    // Window flags and start or stop of lock task act on the activity, so the block runs on the
    // main looper; the promise settles only after this post runs.
    Handler(Looper.getMainLooper()).post {
      resolvePromise(promise, block)
    }
  }

  private fun resolveContext(): Context {
    return appContext.currentActivity
      ?: appContext.reactContext
      ?: throw IllegalStateException("No Android context")
  }

  private fun createHomeIntentFilter(): IntentFilter =
    IntentFilter(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_HOME)
      addCategory(Intent.CATEGORY_DEFAULT)
    }

  private fun getHomeComponent(context: Context): ComponentName =
    ComponentName(context.packageName, "expo.modules.poskiosklockdown.PosKioskHome")

  private fun getDevicePolicyManager(context: Context): DevicePolicyManager =
    context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  private fun isDeviceOwnerApp(context: Context): Boolean {
    val dpm = getDevicePolicyManager(context)
    return dpm.isDeviceOwnerApp(context.packageName)
  }

  private fun isLockTaskModeActive(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Any state other than NONE, pinned or locked, counts as active.
    return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
  }

  @Suppress("DEPRECATION")
  private fun enableKiosk(context: Context, activity: Activity?) {
    val dpm = getDevicePolicyManager(context)
    val admin = PosKioskDeviceAdminReceiver.getComponentName(context)

    // Lock task is permitted only for packages in this list, which the isLockTaskPermitted check
    // below relies on.
    dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28 and later, no system UI features are left available during lock task.
      dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
    }
    // The home component is enabled before it is registered as the persistent default.
    setHomeActivityEnabled(context, true)
    dpm.addPersistentPreferredActivity(
      admin,
      createHomeIntentFilter(),
      getHomeComponent(context)
    )

    // Skipped when lock task is already on, so a repeated enter does not start it again.
    if (activity != null &&
      dpm.isLockTaskPermitted(context.packageName) &&
      !isLockTaskModeActive(context)
    ) {
      activity.startLockTask()
    }
  }

  @Suppress("DEPRECATION")
  private fun disableKiosk(context: Context, activity: Activity?) {
    val dpm = getDevicePolicyManager(context)
    val admin = PosKioskDeviceAdminReceiver.getComponentName(context)

    // Lock task is stopped before this package is removed from the allowed list.
    if (activity != null && isLockTaskModeActive(context)) {
      activity.stopLockTask()
    }
    dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
    setHomeActivityEnabled(context, false)
    dpm.setLockTaskPackages(admin, emptyArray())
    // Only relaunches when an activity was present, since unlocking may leave the user on another
    // screen.
    if (activity != null) {
      relaunchApp(context)
    }
  }

  /**
   * The HOME activity is enabled only while kiosk is active.
   */
  private fun setHomeActivityEnabled(context: Context, enabled: Boolean) {
    val state =
      if (enabled) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
      } else {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      }
    context.packageManager.setComponentEnabledSetting(
      getHomeComponent(context),
      state,
      PackageManager.DONT_KILL_APP
    )
  }

  /**
   * For example, a device owner after a successful enter returns deviceOwner true and lockTask
   * true.
   */
  private fun buildStatusMap(context: Context): Map<String, Any> =
    mapOf(
      "deviceOwner" to isDeviceOwnerApp(context),
      "lockTask" to isLockTaskModeActive(context)
    )

  /**
   * Brings the app back to the foreground shortly after kiosk exit, using the application context.
   */
  private fun relaunchApp(context: Context) {
    val launchIntent =
      context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val appContext = context.applicationContext
    // Waits 400 ms, using the application context captured above.
    Handler(Looper.getMainLooper()).postDelayed({
      launchIntentInApp(appContext, launchIntent)
    }, 400)
  }
}
