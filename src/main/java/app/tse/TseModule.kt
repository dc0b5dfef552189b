/*
 * Exposes a TSE client to JavaScript as the "PosTse" Expo module. Some async functions answer
 * directly from platform state, while device commands go through executeOnWorker onto one worker
 * thread, so they run one at a time in submission order. Their results, or TseException codes,
 * settle the promise. Two broadcast receivers, registered in OnCreate, turn USB attach/detach and
 * media changes into onTseEvent events. The USB receiver also settles promises parked in
 * pendingPermissionRequests, which lock guards because it and requestUsbPermission may run on
 * different threads. OnDestroy unregisters both receivers, then queues a final detach before the
 * executor shuts down.
 */
package app.tse

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.postse.NativeBlockFile
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TseModule : Module() {
  /**
   * Gets the context through a lambda, so it is looked up at each use rather than at field
   * initialisation. Its accessState and volumePaths feed collectStatus and resolveStorageAccess,
   * and the same instance is handed to the client.
   */
  private val storagePermissions = StorageLocator(
    { requireReactContext() },
    { Log.i(LOG_TAG, it) }
  )

  /**
   * The third lambda needs both the native block-file library and Android 11 (API 30) or newer.
   */
  private val tseClient: TseOperations = TseClient(
    storagePermissions,
    ClientMemory { requireReactContext() },
    { NativeBlockFile.available && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R },
    logger = { Log.i(LOG_TAG, it) }
  )

  /**
   * One thread serves every executeOnWorker call plus the detaches queued by MediaReceiver and
   * destroyTseAsync, so client calls never overlap.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val lock = Any()
  /**
   * Maps a device name to the promises waiting for its permission answer. Repeated requests for
   * one device before the answer share a list and all get the same result.
   */
  private val pendingPermissionRequests = mutableMapOf<String, MutableList<Promise>>()

  /**
   * Each receiver keeps the module so it can reach its private emitters, lock, pending map,
   * executor and client.
   */
  private val usbReceiver = UsbReceiver(this)
  private val mediaReceiver = MediaReceiver(this)

  override fun definition() = ModuleDefinition {
    Name("PosTse")
    Events("onTseEvent")

    OnCreate {
      registerReceivers()
    }

    OnDestroy {
      // Registered in OnCreate; one that never was throws, and teardown ignores that.
      runCatching { requireReactContext().unregisterReceiver(usbReceiver) }
      runCatching { requireReactContext().unregisterReceiver(mediaReceiver) }
      // Runs after unregistering, so no later media broadcast can queue another detach behind this
      // one.
      destroyTseAsync()
    }

    AsyncFunction("scan") { promise: Promise ->
      try {
        // Runs on the calling thread rather than the worker, so scan is not queued behind device
        // commands.
        promise.resolve(collectStatus())
      } catch (error: Throwable) {
        // A throwable with a null message still gets a readable rejection text.
        promise.reject("DEVICE_ERROR", error.message ?: "TSE scan failed", error)
      }
    }

    AsyncFunction("requestUsbPermission") { deviceName: String, promise: Promise ->
      requestUsbPermission(deviceName, promise)
    }

    AsyncFunction("requestStorageAccess") { promise: Promise ->
      promise.resolve(resolveStorageAccess())
    }

    // Parsing happens inside the worker lambda, so a malformed target becomes a NOT_FOUND
    // rejection through runAndResolve. For example, {kind: "volume"} with no path gives "No volume
    // path".
    AsyncFunction("open") { raw: Map<String, Any?>, promise: Promise ->
      executeOnWorker("open", promise) { tseClient.open(parseTseTargetMap(raw)) }
    }

    AsyncFunction("close") { promise: Promise ->
      executeOnWorker("close", promise) { tseClient.close() }
    }

    AsyncFunction("info") { promise: Promise ->
      executeOnWorker("info", promise) { tseClient.status() }
    }

    AsyncFunction("runSelfTest") { promise: Promise ->
      executeOnWorker("runSelfTest", promise) { tseClient.selfTest() }
    }

    // JavaScript numbers arrive as Double, and toLong drops any fraction: 12.9 becomes 12.
    AsyncFunction("setTime") { timeSeconds: Double, timeAdminPin: String, promise: Promise ->
      executeOnWorker("setTime", promise) { tseClient.updateTime(timeSeconds.toLong(), timeAdminPin) }
    }

    // Same client call as setup, but with no seed and a one-element client list.
    AsyncFunction("initialize") { puk: String, adminPin: String, timeAdminPin: String, clientId: String, promise: Promise ->
      executeOnWorker("initialize", promise) { tseClient.initialize(puk, adminPin, timeAdminPin, null, listOf(clientId)) }
    }

    AsyncFunction("setup") { puk: String, adminPin: String, timeAdminPin: String, seed: String, clientIds: List<String>, promise: Promise ->
      executeOnWorker("setup", promise) { tseClient.initialize(puk, adminPin, timeAdminPin, seed, clientIds) }
    }

    AsyncFunction("authenticate") { role: String, pin: String, promise: Promise ->
      executeOnWorker("authenticate", promise) { tseClient.login(TseRole.from(role), pin) }
    }

    AsyncFunction("logout") { role: String, promise: Promise ->
      executeOnWorker("logout", promise) { tseClient.logout(TseRole.from(role)) }
    }

    AsyncFunction("unblockPin") { user: String, puk: String, newUserPin: String, promise: Promise ->
      executeOnWorker("unblockPin", promise) { tseClient.unblockPin(TseRole.from(user), puk, newUserPin) }
    }

    AsyncFunction("changePuk") { puk: String, newPuk: String, promise: Promise ->
      executeOnWorker("changePuk", promise) { tseClient.changePuk(puk, newPuk) }
    }

    AsyncFunction("registerClient") { clientId: String, promise: Promise ->
      executeOnWorker("registerClient", promise) { tseClient.registerClient(clientId) }
    }

    AsyncFunction("rememberClient") { clientId: String, promise: Promise ->
      executeOnWorker("rememberClient", promise) { tseClient.rememberClient(clientId) }
    }

    AsyncFunction("listClients") { promise: Promise ->
      executeOnWorker("listClients", promise) { tseClient.listClients() }
    }

    // String.toByteArray encodes the process data as UTF-8.
    AsyncFunction("startTransaction") { clientId: String, processType: String, processData: String, promise: Promise ->
      executeOnWorker("startTransaction", promise) { tseClient.startTransaction(clientId, processType, processData.toByteArray()) }
    }

    // The transaction number also arrives as Double and is truncated to Long.
    AsyncFunction("finishTransaction") { clientId: String, transactionNumber: Double, processType: String, processData: String, promise: Promise ->
      executeOnWorker("finishTransaction", promise) { tseClient.finishTransaction(clientId, transactionNumber.toLong(), processType, processData.toByteArray()) }
    }

    AsyncFunction("openTransactions") { promise: Promise ->
      executeOnWorker("openTransactions", promise) { tseClient.listOpenTransactions() }
    }

    AsyncFunction("certificate") { promise: Promise ->
      executeOnWorker("certificate", promise) { tseClient.readCertificate() }
    }

    // Either bound may be null and is passed on as null. The context's cache directory is handed
    // to exportLog as its output location.
    AsyncFunction("exportTar") { afterCounter: Double?, maxEntries: Double?, promise: Promise ->
      executeOnWorker("exportTar", promise) { tseClient.exportLog(afterCounter?.toLong(), maxEntries?.toInt(), requireReactContext().cacheDir) }
    }
  }

  private fun requireReactContext(): Context {
    // On the worker this exception is not a TseException, so it surfaces as DEVICE_ERROR.
    return appContext.reactContext ?: throw IllegalArgumentException("No React context for PosTse.")
  }

  private fun getStorageManager(): StorageManager {
    return requireReactContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
  }

  private fun getUsbManager(): UsbManager {
    return requireReactContext().getSystemService(Context.USB_SERVICE) as UsbManager
  }

  @Suppress("DEPRECATION")
  private fun getVolumePath(volume: StorageVolume): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return volume.directory?.absolutePath
    }

    return runCatching {
      volume.javaClass.getMethod("getPath").invoke(volume) as? String
    }.getOrNull()
  }

  private fun describeVolume(volume: StorageVolume): Map<String, Any?> {
    val description = volume.getDescription(requireReactContext()) ?: ""
    val path = getVolumePath(volume)
    val state = volume.state
    val dir = path?.let(::File)

    // The id falls back from uuid, to a non-empty description, to the path, to "volume".
    return mapOf(
      "id" to (volume.uuid ?: description.ifEmpty { path ?: "volume" }),
      "path" to path,
      "description" to description,
      "kind" to when {
        // "usb" is tested before "sd", so a description such as "USB SD reader" counts as usb.
        description.contains("usb", ignoreCase = true) -> "usb"
        description.contains("sd", ignoreCase = true) -> "sd"
        else -> "unknown"
      },
      "removable" to volume.isRemovable,
      "mounted" to (state == Environment.MEDIA_MOUNTED || state == "mounted_ro"),
      "readable" to (dir?.canRead() == true),
      "writable" to (dir?.canWrite() == true)
    )
  }

  private fun registerReceivers() {
    val usbFilter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      addAction(ACTION_USB_PERMISSION)
    }

    val mediaFilter = IntentFilter().apply {
      addAction(Intent.ACTION_MEDIA_MOUNTED)
      addAction(Intent.ACTION_MEDIA_UNMOUNTED)
      addAction(Intent.ACTION_MEDIA_REMOVED)
      addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
      addAction(Intent.ACTION_MEDIA_EJECT)
      // Media broadcasts carry file URIs, and an Android filter without a data scheme does not
      // match intents that have data.
      addDataScheme("file")
    }

    registerReceiverCompat(usbReceiver, usbFilter)
    registerReceiverCompat(mediaReceiver, mediaFilter)
  }

  private fun registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
    // API 33 added the flagged overload. NOT_EXPORTED limits delivery to the system and this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requireReactContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      return
    }

    @Suppress("DEPRECATION")
    requireReactContext().registerReceiver(receiver, filter)
  }

  /**
   * Resolves with "not_found" or "already_granted", with the storage access answer for a known
   * TSE, or later with "granted"/"denied" from UsbReceiver.
   */
  private fun requestUsbPermission(deviceName: String, promise: Promise) {
    val device = getUsbManager().deviceList.values.firstOrNull { it.deviceName == deviceName }
    if (device == null) {
      promise.resolve("not_found")
      return
    }

    // Known TSE sticks skip USB permission and are reached as storage, so their answer is the
    // all-files access state.
    val isKnownTse = knownTseIds.contains(device.vendorId to device.productId)
    if (isKnownTse) {
      promise.resolve(resolveStorageAccess())
      return
    }

    if (getUsbManager().hasPermission(device)) {
      promise.resolve("already_granted")
      return
    }

    // The promise is parked before requestPermission, so an answer arriving quickly finds it
    // waiting.
    synchronized(lock) {
      pendingPermissionRequests.getOrPut(deviceName) { mutableListOf() }.add(promise)
    }

    // From API 31 the PendingIntent must be mutable so the system can add the device and grant
    // extras. setPackage keeps the broadcast inside this app.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val intent = Intent(ACTION_USB_PERMISSION).setPackage(requireReactContext().packageName)
    val pendingIntent = PendingIntent.getBroadcast(requireReactContext(), 1, intent, flags)
    getUsbManager().requestPermission(device, pendingIntent)
  }

  private fun collectStatus(): Map<String, Any?> {
    // Without the driver, access is reported as MISSING whatever the real permission state is.
    val accessState =
      if (tseClient.isDriverAvailable()) storagePermissions.accessState else AccessState.MISSING

    val usb = getUsbManager().deviceList.values.map { device ->
      val isKnownTse = knownTseIds.contains(device.vendorId to device.productId)
      mapOf(
        "deviceName" to device.deviceName,
        "vendorId" to device.vendorId,
        "productId" to device.productId,
        "massStorage" to device.isMassStorageDevice(),
        "knownTse" to isKnownTse,
        "hasPermission" to if (isKnownTse) accessState == AccessState.GRANTED else getUsbManager().hasPermission(device)
      )
    }

    val tseRoots =
      if (accessState == AccessState.GRANTED) storagePermissions.volumePaths else emptyList()
    // The root directory names are matched against volume uuids below. For example, a root
    // "/storage/1234-ABCD" hides the platform volume whose uuid is "1234-ABCD".
    val tseNames = tseRoots.map { File(it).name }.toSet()

    val tseVolumes = tseRoots.map { root ->
      mapOf(
        "id" to File(root).name,
        "path" to root,
        "description" to "Swissbit TSE",
        "kind" to "usb",
        "removable" to true,
        "mounted" to true,
        "readable" to true,
        "writable" to true,
        "tse" to true
      )
    }

    // Volumes already reported as TSE roots are left out of the platform list.
    val allVolumes = getStorageManager()
      .storageVolumes
      .filter { !it.isPrimary && it.uuid !in tseNames }
      .map(::describeVolume)

    // TSE roots come first in the combined list.
    val volumes = tseVolumes + allVolumes

    return mapOf(
      "sdkLinked" to tseClient.isDriverAvailable(),
      "allFilesAccess" to (accessState == AccessState.GRANTED),
      "restartRequired" to (accessState == AccessState.RESTART_REQUIRED),
      "usbHost" to requireReactContext().packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST),
      "apiLevel" to Build.VERSION.SDK_INT,
      "manufacturer" to Build.MANUFACTURER,
      "model" to Build.MODEL,
      "usb" to usb,
      "volumes" to volumes
    )
  }

  private fun resolveStorageAccess(): String {
    // All-files access exists only from API 30, so older devices always report "denied".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return "denied"
    }

    return when (storagePermissions.accessState) {
      AccessState.GRANTED -> "already_granted"
      AccessState.RESTART_REQUIRED -> "restart_required"
      // Opens the settings screen and still returns "denied". A grant shows up only on a later
      // call, possibly as "restart_required".
      AccessState.MISSING -> {
        val opened = runCatching {
          requireReactContext().startActivity(storagePermissions.manageAccessIntent())
        }.isSuccess
        Log.i(LOG_TAG, "all files access: settings opened=$opened")
        "denied"
      }
    }
  }

  private fun parseTseTargetMap(raw: Map<*, *>): TseTarget {
    return when (raw["kind"]) {
      "usb" -> TseTarget.Usb(
        raw["deviceName"] as? String ?: throw TseException("NOT_FOUND", "No USB device named")
      )
      "volume" -> TseTarget.Volume(
        raw["path"] as? String ?: throw TseException("NOT_FOUND", "No volume path")
      )
      else -> throw TseException("NOT_FOUND", "Unknown TSE target")
    }
  }

  /**
   * Only queues the call; the promise is settled later on the worker thread.
   */
  private fun executeOnWorker(operation: String, promise: Promise, call: () -> Any?) {
    try {
      executor.execute { runAndResolve(operation, promise) { call() } }
    } catch (error: Throwable) {
      // The executor refuses new work once it is shut down; reject so the promise does not stay pending.
      promise.reject("UNAVAILABLE", "TSE module is shutting down", null)
    }
  }

  /**
   * A TseException's own code becomes the rejection code, with the message falling back to that
   * code. Any other throwable is reported as DEVICE_ERROR.
   */
  private inline fun runAndResolve(operation: String, promise: Promise, call: () -> Any?) {
    try {
      val result = call()
      Log.i(LOG_TAG, "$operation ok")
      promise.resolve(result)
    } catch (error: TseException) {
      Log.w(LOG_TAG, "$operation ${error.code}: ${error.message}")
      promise.reject(error.code, error.message ?: error.code, null)
    } catch (error: Throwable) {
      // Only the exception type is logged; the caller gets a generic message.
      Log.e(LOG_TAG, "$operation DEVICE_ERROR ${error.javaClass.simpleName}")
      promise.reject("DEVICE_ERROR", "TSE command failed ($operation)", null)
    }
  }

  private fun destroyTseAsync() {
    // runCatching swallows a refused submission. Queuing the detach makes it run after already
    // submitted commands instead of beside one; shutdown then ends the worker thread once they ran.
    runCatching {
      executor.execute { destroyTseNow() }
      executor.shutdown()
    }
  }

  /**
   * Drops any detach failure, so teardown on the worker does not throw.
   */
  private fun destroyTseNow() {
    runCatching {
      tseClient.detach()
    }
  }

  private fun emitUsbAttachEvent(type: String, device: UsbDevice) {
    // The event's stick flag comes from PathMatcher.isKnown on the device's vendor and product
    // IDs, while the permission and scan paths use the knownTseIds collection.
    val isKnownTse = PathMatcher.INSTANCE.isKnown(device.vendorId, device.productId)
    Log.i(LOG_TAG, "$type vid=${device.vendorId} pid=${device.productId} stick=$isKnownTse")
    sendEvent(
      "onTseEvent",
      mapOf(
        "type" to type,
        "deviceName" to device.deviceName,
        "vendorId" to device.vendorId,
        "productId" to device.productId,
        "stick" to isKnownTse
      )
    )
  }

  private fun emitVolumeEvent(type: String, path: String, stick: Boolean) {
    Log.i(LOG_TAG, "$type path=$path stick=$stick")
    sendEvent(
      "onTseEvent",
      mapOf(
        "type" to type,
        "path" to path,
        "stick" to stick
      )
    )
  }

  @Suppress("DEPRECATION")
  private fun readUsbDevice(intent: Intent): UsbDevice? {
    // API 33 has the typed lookup. Older versions read an untyped Parcelable and yield null if it
    // is not a UsbDevice.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    } else {
      intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
    }
  }

  /**
   * Devices can declare their class per interface, so after the device class each interface class
   * is checked. The first match returns true.
   */
  private fun UsbDevice.isMassStorageDevice(): Boolean {
    if (deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
      return true
    }

    for (index in 0 until interfaceCount) {
      if (getInterface(index).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
        return true
      }
    }

    return false
  }

  /** USB attach and detach become onTseEvent; a permission answer settles the waiting promises. */
  private class UsbReceiver(private val module: TseModule) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Intents without a device extra are ignored.
      val device = module.readUsbDevice(intent) ?: return
      // Only permission answers settle promises; attach and detach become events.
      if (intent.action != ACTION_USB_PERMISSION) {
        module.emitUsbAttachEvent(eventType(intent), device)
        return
      }
      val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      // The list is removed under lock, so each waiting promise resolves once, and a later request
      // for the same device starts a new list.
      val waiting = synchronized(module.lock) { module.pendingPermissionRequests.remove(device.deviceName) }
      waiting?.forEach { it.resolve(if (granted) "granted" else "denied") }
    }
  }

  /** Media changes become onTseEvent; when the open stick's volume goes away, the client is detached. */
  private class MediaReceiver(private val module: TseModule) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Intents without a data path are ignored.
      val path = intent.data?.path ?: return
      // The stick flag is true when the changed path matches the open client's volume path.
      val stick = PathMatcher.INSTANCE.pathsMatch(module.tseClient.getVolumePath(), path)
      module.emitVolumeEvent(eventType(intent), path, stick)
      // Unmounted, removed, bad removal and eject all queue a detach behind pending commands.
      // runCatching drops it if the executor is already shut down.
      if (stick && intent.action != Intent.ACTION_MEDIA_MOUNTED) {
        runCatching { module.executor.execute { module.tseClient.detach() } }
      }
    }
  }

  private companion object {
    private const val LOG_TAG = "PosTse"
    private const val ACTION_USB_PERMISSION = "expo.modules.postse.USB_PERMISSION"
    /**
     * Vendor/product ID pairs, tested as Pair(vendorId, productId) in requestUsbPermission and
     * collectStatus.
     */
    private val knownTseIds = PathMatcher.INSTANCE.knownIds

    /** The broadcast's action as the event type: "usb_device_attached", "media_unmounted", ... */
    private fun eventType(intent: Intent): String = intent.action.orEmpty().substringAfterLast('.').lowercase()
  }
}
