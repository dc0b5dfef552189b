// The host side of the example (and of the tests): a Robolectric device with an activity, the
// modules of expo-module.config.json under the Expo host stand-in, and the device stand-ins
// that the jobs reach (TSE stick, Sunmi service, network printer, USB devices, volumes, display).
package example

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import device.printer.EscPosPrinter
import device.printer.SunmiPrinterService
import device.tse.TseStick
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.file.Files

/** What a call settled with: the resolved value, or the rejection's code and message. */
data class Outcome(val value: Any?, val code: String? = null, val message: String? = null) {
  override fun toString() = if (code == null) "resolved ${format(value)}" else "rejected $code: $message"
}

class Stage(manufacturer: String = "SUNMI", val log: (String) -> Unit = {}) : AutoCloseable {
  val app: Application = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val folder: File = Files.createTempDirectory("pos-stage").toFile()
  val seed = "stage-seed"
  val stick = TseStick(File(folder, "tse"), seed)
  val sdCard = File(folder, "sdcard").apply { mkdirs() }
  val printer = EscPosPrinter()
  val sunmi = SunmiPrinterService()
  val usbDevices = mutableMapOf<String, UsbDevice>()
  private val usbManager = app.getSystemService(UsbManager::class.java)
  val controller: ActivityController<Activity>
  val activity: Activity
  val host: ModuleHost

  init {
    ShadowBuild.setManufacturer(manufacturer)
    shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
    ShadowEnvironment.addExternalDir("primary")
    setAllFilesAccess(true)
    val storage = shadowOf(app.getSystemService(StorageManager::class.java))
    storage.addStorageVolume(volume("tse", stick.dir, "USB drive"))
    storage.addStorageVolume(volume("1A2B-3C4D", sdCard, "SD card"))
    val sunmiIntent = Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService")
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      sunmiIntent, ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), sunmi,
    )
    controller = Robolectric.buildActivity(Activity::class.java).setup()
    activity = controller.get()
    val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    host = ModuleHost(app, List(config.length()) { config.getString(it) }) { module, name, body ->
      synchronized(events) { events.add(name to body) }
      log("event $module.$name ${format(body)}")
    }
    host.create(activity)
    idle()
  }

  /** Grants or takes back all-files access (the MANAGE_EXTERNAL_STORAGE app op). */
  fun setAllFilesAccess(allowed: Boolean) {
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
      AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
      if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
  }

  private fun volume(id: String, dir: File, description: String) =
    StorageVolumeBuilder(id, dir, description, UserHandle.getUserHandleForUid(app.applicationInfo.uid), "mounted")
      .setIsPrimary(false).setIsRemovable(true).setFsUuid(id).build()

  /** Calls a module function and runs the main looper until its promise settles. */
  fun call(module: String, function: String, vararg args: Any?): Outcome {
    var outcome: Outcome? = null
    host.call(module, function, args.toList(), object : Promise {
      override fun resolve(value: Any?) { outcome = Outcome(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { cause?.printStackTrace(); outcome = Outcome(null, code, message) }
    })
    val deadline = System.currentTimeMillis() + 120_000
    while (outcome == null && System.currentTimeMillis() < deadline) {
      idle()
      Thread.sleep(5)
    }
    return outcome ?: Outcome(null, "TIMEOUT", "$module.$function did not settle")
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper for [millis] of its clock. */
  fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

  fun attachUsb(name: String, vendorId: Int, productId: Int, printer: Boolean = false): UsbDevice {
    val configuration = UsbConfiguration(1, "config", 0, 100)
    val usbInterface = if (printer) {
      UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
      }
    } else {
      UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50).apply { setEndpoints(arrayOf()) }
    }
    configuration.setInterfaces(arrayOf(usbInterface))
    val device = UsbDevice.Builder(
      name, vendorId, productId, 0, 0, 0, "maker", "device", "1.0", arrayOf(configuration), null,
      false, false, false, false, false,
    ).build(object : android.hardware.usb.IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String?) = name
    })
    usbDevices[name] = device
    shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    return device
  }

  fun detachUsb(name: String) {
    val device = usbDevices.remove(name) ?: return
    shadowOf(usbManager).removeUsbDevice(device)
    broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  /** Answers the pending USB permission request of [name] as the system does. */
  fun answerUsbPermission(name: String, granted: Boolean, action: String) {
    val device = usbDevices.getValue(name)
    shadowOf(usbManager).addOrUpdateUsbDevice(device, granted)
    broadcast(
      Intent(action).setPackage(app.packageName).putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
    )
  }

  fun unmount(path: String) = broadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(File(path))))

  fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    idle()
  }

  fun background() {
    controller.pause().stop()
    host.enterBackground()
    idle()
  }

  fun foreground() {
    controller.restart().resume()
    host.enterForeground()
    idle()
  }

  override fun close() {
    host.destroy()
    idle()
    stick.close()
    printer.close()
  }
}

/** A value as JSON text; maps, lists and arrays nest. */
fun format(value: Any?): String = when (value) {
  null, Unit -> "null"
  is String -> JSONObject.quote(value)
  is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${format(it.value)}" }
  is Iterable<*> -> value.joinToString(",", "[", "]") { format(it) }
  is ByteArray -> value.joinToString(",", "[", "]")
  is Array<*> -> value.joinToString(",", "[", "]") { format(it) }
  else -> value.toString()
}

/** A JSON value as the JS side hands it over: objects as maps, arrays as lists. */
fun fromJson(value: Any?): Any? = when (value) {
  JSONObject.NULL -> null
  is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
  is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
  else -> value
}
