package expo.modules.poskiosklockdown

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/**
 * Device-admin receiver for kiosk lockdown; its component name identifies the admin in
 * DevicePolicyManager calls.
 */
class PosKioskDeviceAdminReceiver : DeviceAdminReceiver() {

  companion object {
    /**
     * Uses the application context, so every caller gets the same component name.
     */
    fun getComponentName(context: Context): ComponentName =
      ComponentName(context.applicationContext, PosKioskDeviceAdminReceiver::class.java)
  }
}
