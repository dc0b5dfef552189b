package expo.modules.poskiosklockdown

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.view.WindowManager
import example.Stage
import expo.modules.posappinstaller.PosAppInstallResultReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PosKioskLockdownModuleTest {
  private val stage = Stage()
  /**
   * dpm and admin let the tests make the app device owner and read back the lock-task settings
   * held for that admin.
   */
  private val dpm = stage.app.getSystemService(DevicePolicyManager::class.java)!!
  private val admin = PosKioskDeviceAdminReceiver.getComponentName(stage.app)
  /**
   * PosKioskHome is addressed by name within the app's package; its enabled state and
   * preferred-home entry are what enter and exit switch.
   */
  private val home = ComponentName(stage.app.packageName, "expo.modules.poskiosklockdown.PosKioskHome")

  @After
  fun tearDown() = stage.close()

  private fun call(function: String) = stage.call("PosKioskLockdown", function).value

  /**
   * Infix and binds tighter than !=, so this masks the window flags before comparing. The flag is
   * set by enter and cleared by exit in both modes.
   */
  private fun keepsScreenOn() = stage.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

  private fun preferredHomes() = mutableListOf<ComponentName>().also {
    // Fills the list with the persistent preferred activities the package manager holds for this
    // package; the IntentFilter list is filled too but ignored.
    shadowOf(stage.app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), it, stage.app.packageName)
  }

  private fun lockTaskMode() = stage.app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

  @Test
  fun asDeviceOwnerEnterLocksTheAppAndExitUndoesIt() {
    // Only with this device owner does enter report lockTask true; without it, as in the next
    // test, both flags are false.
    shadowOf(dpm).setDeviceOwner(admin)
    assertEquals(mapOf("deviceOwner" to true, "lockTask" to true), call("enter"))
    assertEquals(listOf(stage.app.packageName), dpm.getLockTaskPackages(admin).toList())
    // LOCK_TASK_FEATURE_NONE allows no system UI features, such as the status bar or home button,
    // while in lock task.
    assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))
    assertEquals(listOf(home), preferredHomes())
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, stage.app.packageManager.getComponentEnabledSetting(home))
    assertEquals(true, keepsScreenOn())
    assertEquals(mapOf("deviceOwner" to true, "lockTask" to true), call("status"))
    assertEquals(mapOf("deviceOwner" to true, "lockTask" to false), call("exit"))
    assertEquals(emptyList<String>(), dpm.getLockTaskPackages(admin).toList())
    assertEquals(emptyList<ComponentName>(), preferredHomes())
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, stage.app.packageManager.getComponentEnabledSetting(home))
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode())
    assertEquals(false, keepsScreenOn())
  }

  @Test
  fun asAPlainAppEnterOnlyKeepsTheScreenOn() {
    assertEquals(mapOf("deviceOwner" to false, "lockTask" to false), call("enter"))
    assertEquals(true, keepsScreenOn())
    assertEquals(emptyList<ComponentName>(), preferredHomes())
    // DEFAULT, not DISABLED: as a plain app, neither enter nor exit touches the home component's
    // state.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, stage.app.packageManager.getComponentEnabledSetting(home))
    assertEquals(mapOf("deviceOwner" to false, "lockTask" to false), call("exit"))
    assertEquals(false, keepsScreenOn())
  }

  @Test
  fun provisioningActivitiesAnswerTheSystem() {
    // Resolves the activity the app declares for the action, then builds and sets it up with that
    // intent so its result can be read.
    fun start(action: String): Activity {
      val intent = Intent(action).setPackage(stage.app.packageName)
      val name = stage.app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
      @Suppress("UNCHECKED_CAST")
      return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
    }
    val mode = shadowOf(start(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE))
    // The provisioning-mode activity must answer RESULT_OK with the fully managed device mode; the
    // -1 default makes a missing extra fail.
    assertEquals(Activity.RESULT_OK, mode.resultCode)
    assertEquals(
      DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
      mode.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
    )
    assertEquals(Activity.RESULT_OK, shadowOf(start(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).resultCode)
    // Queries receivers for DEVICE_ADMIN_ENABLED in the app's package; exactly one must match, and
    // it must be PosKioskDeviceAdminReceiver.
    val adminReceivers = stage.app.packageManager.queryBroadcastReceivers(
      Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(stage.app.packageName), PackageManager.GET_META_DATA,
    )
    assertEquals(PosKioskDeviceAdminReceiver::class.java.name, adminReceivers.single().activityInfo.name)
  }

  @Test
  fun theInstallReceiverAbandonsASessionThatAsksTheUser() {
    val installer = stage.app.packageManager.packageInstaller
    // Creates a session, sends the receiver a result with that status and session ID, and returns
    // the ID so the session can be looked up afterwards.
    fun result(status: Int): Int {
      val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
      stage.broadcast(
        Intent().setComponent(ComponentName(stage.app, PosAppInstallResultReceiver::class.java))
          .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session),
      )
      return session
    }
    // Only pending user action makes the receiver abandon the session, so its info is gone;
    // success and failure leave the session in place.
    assertNull(installer.getSessionInfo(result(PackageInstaller.STATUS_PENDING_USER_ACTION)))
    assertNotNull(installer.getSessionInfo(result(PackageInstaller.STATUS_SUCCESS)))
    assertNotNull(installer.getSessionInfo(result(PackageInstaller.STATUS_FAILURE)))
  }
}
