// The `host ...` lines of the example: what the device and the user do between calls.
package example

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import expo.modules.posappinstaller.PosAppInstallResultReceiver
import expo.modules.poskiosklockdown.PosKioskDeviceAdminReceiver
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.view.WindowManager

/**
 * Carries out the `host ...` lines against one Stage. These lines stand for what the device and
 * the user do between module calls, and readings come back as text that run prints.
 */
class Host(private val stage: Stage) {
  fun run(command: String) {
    // Words are split on single spaces and read by position, so `usb-attach stick 1234 5678
    // printer` attaches a printer, and any other fifth word attaches mass storage. printer-reply
    // joins the rest back with single spaces, so its text arrives unchanged.
    val words = command.split(" ")
    // wait moves the main looper's clock forward, while sleep blocks the real thread and then
    // drains the looper. An unknown word prints a note instead of failing the run.
    when (words[0]) {
      "background" -> stage.background()
      "foreground" -> stage.foreground()
      "destroy" -> stage.host.destroy().also { stage.idle() }
      "wait" -> stage.runFor(words[1].toLong())
      "sleep" -> Thread.sleep(words[1].toLong()).also { stage.idle() }
      "usb-attach" -> stage.attachUsb(words[1], words[2].toInt(), words[3].toInt(), words.getOrNull(4) == "printer")
      "usb-detach" -> stage.detachUsb(words[1])
      "usb-permission" -> stage.answerUsbPermission(words[1], words[2] == "granted")
      "unmount" -> stage.unmount(words[1])
      "display-add" -> println("  display ${stage.addPresentationDisplay(words[1])}")
      "printer-reply" -> stage.printer.reply(words.drop(1).joinToString(" ").toByteArray())
      "device-owner" -> shadowOf(dpm).setDeviceOwner(PosKioskDeviceAdminReceiver.getComponentName(stage.app))
      "start" -> println("  ${startActivity(words[1])}")
      "install-result" -> println("  ${installResult(words[1].toInt())}")
      "all-files" -> stage.setAllFilesAccess(words[1] == "granted")
      "show" -> println("  ${show(words[1])}")
      else -> println("  unknown host command: $command")
    }
  }

  /**
   * Each topic is read from the stage when asked. export lists the newest .tar in the cache folder
   * with the system tar tool.
   */
  private fun show(what: String): String = when (what) {
    "panel" -> stage.panelTexts()?.joinToString(" | ") ?: "no panel showing"
    "chime" -> "chimes played: ${stage.chimesPlayed}"
    "policy" -> {
      val admin = PosKioskDeviceAdminReceiver.getComponentName(stage.app)
      val filters = mutableListOf<IntentFilter>()
      val homes = mutableListOf<ComponentName>()
      // Robolectric fills both lists with the package's persistent preferred activities, and only
      // the HOME class names are printed.
      shadowOf(stage.app.packageManager).getPersistentPreferredActivities(filters, homes, stage.app.packageName)
      val home = ComponentName(stage.app.packageName, "expo.modules.poskiosklockdown.PosKioskHome")
      // Lock-task packages and features are read only when the app is device owner.
      val lockTask = if (!dpm.isDeviceOwnerApp(stage.app.packageName)) "not device owner" else
        "lock-task packages ${dpm.getLockTaskPackages(admin).toList()}, features ${dpm.getLockTaskFeatures(admin)}"
      "$lockTask, " +
        "preferred HOME ${homes.map { it.className }}, PosKioskHome state " +
        "${stage.app.packageManager.getComponentEnabledSetting(home)}, lock task mode " +
        "${stage.app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState}"
    }
    "window" -> "keep screen on: " +
      (stage.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    "store" -> "TSE store: " + stage.stick.dir.listFiles()!!.sorted().joinToString { "${it.name} ${it.length()}B" }
    "export" -> stage.app.cacheDir.listFiles { f -> f.name.endsWith(".tar") }!!.maxByOrNull { it.lastModified() }
      ?.let { ProcessBuilder("tar", "tvf", it.path).redirectErrorStream(true).start().inputStream.reader().readText() }
      ?: "no export"
    "printers" -> "sunmi ${format(stage.sunmi.bytes)}, usb ${format(UsbPrinterConnection.received.toByteArray())}, " +
      "network ${format(stage.printer.bytes)}"
    else -> "nothing to show as $what"
  }

  private val dpm get() = stage.app.getSystemService(DevicePolicyManager::class.java)!!

  /** Starts the activity that the manifest names for [action], as the system does, and tells how it finished. */
  private fun startActivity(action: String): String {
    // Limited to the app's package, so only its own activities can match.
    val intent = Intent(action).setPackage(stage.app.packageName)
    val info = stage.app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return "no activity for $action"
    // setup() takes the activity through create, start and resume, so it has already chosen
    // whether to finish and what result to set.
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    val result = shadowOf(activity)
    // The mode reads -1 when the result intent lacks that extra, and null when there is no result
    // intent.
    return "${info.name}: finishing ${activity.isFinishing}, result ${result.resultCode}, " +
      "provisioning mode ${result.resultIntent?.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1)}"
  }

  /** Sends a PackageInstaller result with [status] for a new session and tells whether the session is left. */
  private fun installResult(status: Int): String {
    val installer = stage.app.packageManager.packageInstaller
    val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    val receiver = ComponentName(stage.app, PosAppInstallResultReceiver::class.java)
    // Stage.broadcast idles the looper, so the receiver has run before the session is looked up.
    stage.broadcast(
      Intent().setComponent(receiver).putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session),
    )
    // Null session info means the session no longer exists.
    return "session $session " + if (installer.getSessionInfo(session) == null) "abandoned" else "kept"
  }
}
