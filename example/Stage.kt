// The host side of the example (and of the tests): a Robolectric device with an activity, the
// modules of expo-module.config.json under the Expo host stand-in, and the device stand-ins
// that the jobs reach (TSE stick, Sunmi service, network printer, USB devices, volumes, display).
package example

import android.app.Activity
import android.app.ActivityManager
import android.media.SoundPool
import android.os.BatteryManager
import android.os.Environment
import org.robolectric.shadows.ShadowStatFs
import selmevo.RawResources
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
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import android.hardware.display.DisplayManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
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
    UsbPrinterConnection.received.reset()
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
    // The host's readings: the battery broadcast it holds, memory and the data partition.
    app.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312),
    )
    shadowOf(app.getSystemService(ActivityManager::class.java))
      .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 29 })
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 400_000, 400_000)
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
    val outcome = start(module, function, *args)
    val deadline = System.currentTimeMillis() + 120_000
    do {
      idle()
      if (outcome[0] == null) Thread.sleep(5)
    } while (outcome[0] == null && System.currentTimeMillis() < deadline)
    return outcome[0] ?: Outcome(null, "TIMEOUT", "$module.$function did not settle")
  }

  /** Calls a module function without waiting: the outcome lands in the array once it settles. */
  fun start(module: String, function: String, vararg args: Any?, settled: (Outcome) -> Unit = {}): Array<Outcome?> {
    val outcome = arrayOfNulls<Outcome>(1)
    host.call(module, function, args.toList(), object : Promise {
      override fun resolve(value: Any?) = settle(Outcome(value))
      override fun reject(code: String, message: String?, cause: Throwable?) = settle(Outcome(null, code, message))
      private fun settle(result: Outcome) {
        outcome[0] = result
        settled(result)
      }
    })
    return outcome
  }

  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    if (loadSounds()) shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs the main looper for [millis] of its clock. */
  fun runFor(millis: Long) {
    idle()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
  }

  private val loadedPools = mutableSetOf<SoundPool>()

  /** The alarm's sound pool, once the module has made one. */
  val soundPool: SoundPool?
    get() = host.modules["PosAlarm"]?.let { alarm ->
      alarm.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(alarm) as SoundPool?
    }

  /** Chimes the alarm's sound pool has played. */
  val chimesPlayed: Int get() = soundPool?.let { shadowOf(it).getResourcePlaybacks(RawResources.chime).size } ?: 0

  /** The audio system finishes loading the chime of a new sound pool; true when it did. */
  private fun loadSounds(): Boolean {
    val pool = soundPool ?: return false
    if (!loadedPools.add(pool)) return false
    shadowOf(pool).notifyResourceLoaded(RawResources.chime, true)
    return true
  }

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

  /**
   * Answers pending USB permission requests of [name] as the system does: the grant goes to the
   * permission action of each receiver that listens for one.
   */
  fun answerUsbPermission(name: String, granted: Boolean) {
    val device = usbDevices.getValue(name)
    shadowOf(usbManager).addOrUpdateUsbDevice(device, granted)
    val actions = shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
    for (action in actions.filter { it.endsWith("USB_PERMISSION") }.distinct()) {
      broadcast(
        Intent(action).setPackage(app.packageName).putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
      )
    }
  }

  /** Adds an external presentation display, such as a customer panel, with the qualifiers given. */
  fun addPresentationDisplay(qualifiers: String): Int {
    val id = ShadowDisplayManager.addDisplay(qualifiers)
    val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
    shadowOf(display).setFlags(Display.FLAG_PRESENTATION)
    Display::class.java.getDeclaredField("mType").apply { isAccessible = true }.setInt(display, Display.TYPE_EXTERNAL)
    idle()
    return id
  }

  /** The customer panel's window while a presentation shows. */
  val panel: View? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

  /** What the panel shows, or null when none is showing. */
  fun panelTexts(): List<String>? = panel?.let(::texts)

  /** The texts of the visible TextViews under [view], in layout order, and a black cover. */
  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    (view.background as? ColorDrawable)?.color == Color.BLACK -> listOf("[black cover]")
    else -> emptyList()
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
