/*
 * Exposes printing to JavaScript through an Expo module with three transports: a bound vendor
 * printer service reached over AIDL, USB printer-class devices written with bulk transfers, and
 * raw TCP sockets that stream received data back as events. The module binds the service and
 * registers a USB permission receiver when it is created, and closes sockets, unregisters and
 * unbinds when it is destroyed. USB permission requests share one pending slot guarded by a lock,
 * which the broadcast receiver settles. Internal-service prints fan out into three callbacks whose
 * outcomes are combined into a single promise settlement with a 30-second deadline.
 */
package selmevo

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.util.Log

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Expo module for ESC/POS printing via the Sunmi internal printer service,
// USB printers and raw TCP sockets.

class SelmeVoModule : Module() {

    /**
     * Read on every use rather than cached, so any call made while the module has no React context
     * throws here and fails that call.
     */
    private val reactContext: Context
        get() = appContext.reactContext
            ?: throw IllegalArgumentException("No React context for SelmeVo.")

    // Bound Sunmi printer service; null until connected.
    @Volatile
    private var printerService: IWoyouService? = null

    // Open TCP sockets by caller-chosen id.
    private val openSockets = ConcurrentHashMap<String, Socket>()

    // USB
    private val usbManager: UsbManager
        get() = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * One receiver instance is kept so that OnDestroy can unregister the same object that OnCreate
     * registered.
     */
    private val usbReceiver = UsbPermissionReceiver()
    /**
     * Kept as a single instance because unbindService must receive the same connection that
     * bindService was given.
     */
    private val serviceConnection = PrinterServiceConnection()

    /**
     * Names the service only by package and action; BIND_AUTO_CREATE starts the service if needed,
     * and printerService stays null until onServiceConnected runs.
     */
    private fun bindPrinterService() {
        val intent = Intent().apply {
            `package` = SUNMI_SERVICE_PACKAGE
            action = SUNMI_SERVICE_ACTION
        }
        reactContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun definition() = ModuleDefinition {
        Name("SelmeVo")

        // The receiver is registered on every device, but the service is bound only when the
        // manufacturer check matches.
        OnCreate {
            if (isSunmiDevice()) {
                bindPrinterService()
            }
            registerUsbReceiver()
        }

        // Each teardown step is wrapped in runCatching so that one failure, such as unregistering
        // a receiver that was never registered, does not skip the steps after it.
        OnDestroy {
            openSockets.values.forEach { runCatching { it.close() } }
            openSockets.clear()
            runCatching { reactContext.unregisterReceiver(usbReceiver) }
            runCatching {
                if (isSunmiDevice()) {
                    reactContext.unbindService(serviceConnection)
                }
            }
            synchronized(lock) {
                // A permission request still waiting for its broadcast is rejected here so that
                // the JavaScript caller is not left waiting on a promise that will never settle.
                pendingPermission?.promise?.reject("UNAVAILABLE", "USB-Berechtigungsanfrage abgebrochen", null)
                pendingPermission = null
            }
        }

        // Both internal kinds are checked against the same manufacturer test and the same bound
        // service, so "internal_imin" can only be true on a device that also passes isSunmiDevice.
        AsyncFunction("isAvailable") { kind: String ->
            when (kind) {
                "internal_sunmi", "internal_imin" -> isSunmiDevice() && printerService != null
                "usb_escpos" -> {
                    // Only the first printer-class device is checked, so a second attached printer
                    // does not affect the answer.
                    val device = findUsbPrinter()
                    device != null && usbManager.hasPermission(device)
                }
                else -> false
            }
        }

        // Runs synchronously on the module's async queue and returns a plain map that Expo
        // converts to a JS object.
        AsyncFunction("getPrinterDiagnostics") {
            buildDiagnostics()
        }

        // The device is looked up by its system device name, which is the same deviceName value
        // that getPrinterDiagnostics reports.
        AsyncFunction("requestUsbPermission") { deviceName: String, promise: Promise ->
            val device = usbManager.deviceList[deviceName]
            if (device == null || findPrinterInterface(device) == null) {
                promise.reject("UNAVAILABLE", "USB-Drucker nicht mehr verbunden", null)
                return@AsyncFunction
            }
            // When permission is already held, no broadcast is sent, so the promise is resolved
            // right away and the pending slot is left untouched.
            if (usbManager.hasPermission(device)) {
                promise.resolve("already_granted")
                return@AsyncFunction
            }
            // The slot is claimed inside the lock, but the system request is made outside it, so
            // the receiver never waits on that call.
            var started = false
            synchronized(lock) {
                if (pendingPermission == null) {
                    pendingPermission = PendingUsbPermission(deviceName, promise)
                    started = true
                }
            }
            // Only one request can be in flight; a second caller is rejected rather than replacing
            // the first caller's promise.
            if (!started) {
                promise.reject("PERMISSION_PENDING", "USB-Berechtigungsanfrage läuft bereits", null)
                return@AsyncFunction
            }
            // If the system call throws, the slot is freed again so that later requests are not
            // blocked by a broadcast that will never arrive.
            try {
                requestUsbPermission(device)
            } catch (error: Exception) {
                synchronized(lock) {
                    pendingPermission = null
                }
                promise.reject("PRINT_FAILED", error.message ?: "USB-Berechtigungsfehler", error)
            }
        }

        // The work runs on its own thread so that the blocking connects and future.get calls do
        // not hold up the module's async queue.
        AsyncFunction("probeTcpHosts") { hosts: List<String>, port: Int, connectTimeoutMs: Int, answerTimeoutMs: Int, query: Boolean, promise: Promise ->
            Thread {
                // Probe all hosts in parallel; only hosts with an open port are reported.
                val executor = Executors.newFixedThreadPool(32)
                // Futures are collected in input order and awaited in that order, so the result
                // list keeps the order of hosts even though probes finish at different times.
                try {
                    val probes = hosts
                        .map { host ->
                            executor.submit(Callable {
                                host to probeHost(host, port, connectTimeoutMs, answerTimeoutMs, query)
                            })
                        }
                        .map { it.get() }
                    // Example: hosts A and B, where A answers and B times out on connect, resolve
                    // to a single entry for A with answered set to true.
                    promise.resolve(
                        probes
                            .filter { it.second != "closed" }
                            .map { (ip, state) ->
                                mapOf("ip" to ip, "port" to port, "answered" to (state == "answered"))
                            },
                    )
                } catch (error: Exception) {
                    // probeHost catches its own socket errors, so this branch covers failures of
                    // the executor or of a future instead.
                    promise.reject("PROBE_FAILED", error.message ?: "probe failed", error)
                } finally {
                    // shutdownNow also interrupts any probe still running if the loop above left
                    // early through an exception.
                    executor.shutdownNow()
                }
            }.start()
        }

        // One event name carries every socket's connect, data, close and error reports; listeners
        // tell the sockets apart by the id field.
        Events("onTcpEvent")

        // openTcp returns before the connection is made, so this call resolves once the id is
        // reserved, and success or failure of the connect arrives later as an event.
        AsyncFunction("tcpOpen") { id: String, host: String, port: Int, connectTimeoutMs: Int ->
            openTcp(id, host, port, connectTimeoutMs)
        }

        // The id is looked up once at call time; a socket destroyed afterwards is still written to
        // and then fails inside the thread.
        AsyncFunction("tcpWrite") { id: String, data: ByteArray, promise: Promise ->
            val socket = openSockets[id]
            if (socket == null) {
                promise.reject("TCP_CLOSED", "socket $id is not open", null)
                return@AsyncFunction
            }
            // Written on a separate thread so that a slow peer does not block the module queue; a
            // write issued before the connect event fails because an unconnected socket has no
            // output stream.
            Thread {
                try {
                    val output = socket.getOutputStream()
                    output.write(data)
                    output.flush()
                    promise.resolve(null)
                } catch (error: Exception) {
                    promise.reject("TCP_WRITE_FAILED", error.message ?: "write failed", error)
                }
            }.start()
        }

        // Closing the socket also makes a reader thread blocked in read throw, which ends its
        // loop.
        Function("tcpDestroy") { id: String ->
            // The id is removed first, so the reader thread ends without sending an event.
            openSockets.remove(id)?.let { socket -> runCatching { socket.close() } }
        }

        // The internal paths settle the promise from service callbacks, while the USB path settles
        // it synchronously on this thread.
        AsyncFunction("printBytes") { kind: String, data: ByteArray, promise: Promise ->
            when (kind) {
                "internal_sunmi", "internal_imin" -> printInternal(data, promise)
                "usb_escpos" -> printUsbBytes(data, promise)
                else -> promise.reject("UNAVAILABLE", "Unbekannter Druckertyp: $kind", null)
            }
        }
    }

    /**
     * Guards pendingPermission, which is written from the JS call path, from OnDestroy and from
     * the broadcast receiver.
     */
    private val lock = Any()
    private var pendingPermission: PendingUsbPermission? = null

    /**
     * Settles the one pending permission request when the system reports the user's choice.
     */
    private inner class UsbPermissionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored, although the filter only lets this action through.
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            val granted =
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // API 33 and later use the typed getter; older releases use the untyped one and cast,
            // which yields null when the extra is missing or has another type.
            val device =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
                }
            // The pending request is taken and cleared inside the lock but resolved outside it, so
            // a promise callback never runs while the lock is held.
            val pending: PendingUsbPermission?
            synchronized(lock) {
                // Only consume the pending request when it belongs to this device.
                pending = pendingPermission
                    ?.takeIf { device == null || it.deviceName == device.deviceName }
                // A broadcast for some other device leaves the slot in place for the broadcast
                // that matches it.
                if (pending != null) {
                    pendingPermission = null
                }
            }

            Log.i(TAG, "usb permission device=${device?.deviceName} granted=$granted")
            // A denial resolves with "denied" rather than rejecting, so callers must check the
            // string; with no matching request nothing is settled.
            pending?.promise?.resolve(if (granted) "granted" else "denied")
        }
    }

    /**
     * On API 33 and later the receiver must state its export mode, and RECEIVER_NOT_EXPORTED
     * limits it to broadcasts from this app and the system.
     */
    private fun registerUsbReceiver() {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            reactContext.registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * From API 31 the PendingIntent must be mutable so that the system can add the device and
     * granted extras; before that no flag is needed.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Setting the package makes the broadcast explicit to this app, which lets the
        // not-exported receiver still get it.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(reactContext.packageName)
        // Request code 0 with an identical intent means repeated calls reuse the same
        // PendingIntent instead of creating new ones.
        val permissionIntent = PendingIntent.getBroadcast(reactContext, 0, intent, flags)
        usbManager.requestPermission(device, permissionIntent)
    }

    private inner class PrinterServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is wrapped and stored before the version reads, so printing can start
            // even if those reads fail.
            val connected = IWoyouService.Stub.asInterface(service)
            printerService = connected
            // These reads are made only for the log line, and readSafely turns any exception into
            // text.
            val version = readSafely { connected.printerVersion }
            val modal = readSafely { connected.printerModal }
            Log.i(TAG, "connected name=$name version=$version modal=$modal")
        }

        /**
         * Called when the service process dies; the binding remains, so the system may call
         * onServiceConnected again later.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            printerService = null
            Log.i(TAG, "service disconnected")
        }
    }

    // Status of the built-in printer for diagnostics.
    private fun getInternalStatus(): Map<String, Any?> {
        // Example: on a device whose manufacturer starts with "imin", supported is false, kind is
        // internal_imin and reason is imin_sdk_not_integrated; on a matching device with no bound
        // service, kind is internal_sunmi and reason is service_not_connected.
        val supported = isSunmiDevice()
        val connected = printerService != null
        return mapOf(
            "kind" to
                when {
                    supported -> "internal_sunmi"
                    isIminDevice() -> "internal_imin"
                    else -> null
                },
            "supported" to supported,
            "serviceConnected" to connected,
            "available" to (supported && connected),
            "reason" to
                when {
                    supported && connected -> null
                    isIminDevice() -> "imin_sdk_not_integrated"
                    !supported -> "no_supported_internal_printer"
                    else -> "service_not_connected"
                },
        )
    }

    /**
     * Whole-string match that ignores case, so a manufacturer that only contains the constant does
     * not match.
     */
    private fun isSunmiDevice(): Boolean =
        Build.MANUFACTURER.equals(SUNMI_MANUFACTURER, ignoreCase = true)

    /**
     * Prefix match that ignores case, unlike the whole-string test above.
     */
    private fun isIminDevice(): Boolean =
        Build.MANUFACTURER.startsWith("imin", ignoreCase = true)

    // Settles a promise at most once, with an optional deadline.
    private class PromiseSettler(private val promise: Promise) {
        // The compare-and-set on this flag decides which of a callback, the deadline or a thrown
        // exception wins; whichever comes later is only logged.
        private val settled = AtomicBoolean(false)
        // The deadline task runs on the main thread, not on the binder thread that delivers print
        // callbacks.
        private val handler = Handler(Looper.getMainLooper())
        private var deadlineTask: Runnable? = null

        // Only the latest task is remembered, so a second call would leave the first task
        // unreachable for cancellation.
        fun scheduleDeadline(timeoutMs: Long, onTimeout: () -> Unit) {
            val task = Runnable { onTimeout() }
            deadlineTask = task
            handler.postDelayed(task, timeoutMs)
        }

        // Removing the task stops a timeout that fires later from logging a duplicate reject.
        private fun cancelDeadline() {
            deadlineTask?.let(handler::removeCallbacks)
            deadlineTask = null
        }

        // Settling cancels the deadline before the promise is resolved.
        fun resolveOnce() {
            if (settled.compareAndSet(false, true)) {
                cancelDeadline()
                promise.resolve(null)
            } else {
                Log.w(TAG, "duplicate resolve ignored")
            }
        }

        fun rejectOnce(code: String, message: String, error: Throwable?) {
            if (settled.compareAndSet(false, true)) {
                cancelDeadline()
                promise.reject(code, message, error)
            } else {
                Log.w(TAG, "duplicate reject ignored: $code")
            }
        }
    }

    // Resolves once all steps report success; any failure rejects.
    private class PrintVerdicts(
        private val settle: PromiseSettler,
        private val totalSteps: Int,
    ) {
        /**
         * Counts successes from callbacks that can run on different binder threads at the same
         * time, which is why the counter is atomic.
         */
        private val succeeded = AtomicInteger(0)

        /**
         * Example with totalSteps 3: the first two successes only log, and the third one reaches 3
         * and resolves, provided no failure has already rejected.
         */
        fun reportSuccess(step: String) {
            val count = succeeded.incrementAndGet()
            if (count >= totalSteps) settle.resolveOnce()
            else Log.i(TAG, "$step ok, awaiting the rest")
        }

        /**
         * The first failure rejects right away without waiting for the other steps; any later
         * reports are dropped by the settler.
         */
        fun reportFailure(step: String, message: String) {
            settle.rejectOnce("PRINT_FAILED", "$step: $message", null)
        }
    }

    // Reports the outcome of one print step to the verdicts.
    private fun createPrintCallback(step: String, verdicts: PrintVerdicts): ICallback {
        // Each step gets its own stub so that log lines and failure messages carry the step name.
        return object : ICallback.Stub() {
            override fun onReturnString(result: String?) {
                Log.i(TAG, "$step onReturnString=$result")
            }

            /**
             * Result codes delivered here are only logged; the verdict comes from onRunResult and
             * onRaiseException.
             */
            override fun onPrintResult(code: Int, message: String?) {
                Log.i(TAG, "$step onPrintResult code=$code msg=$message")
            }

            /**
             * A false result counts as a failure for that step and rejects the whole print.
             */
            override fun onRunResult(isSuccess: Boolean) {
                Log.i(TAG, "$step onRunResult=$isSuccess")
                if (isSuccess) verdicts.reportSuccess(step)
                else verdicts.reportFailure(step, "Drucker meldete Fehlschlag")
            }

            override fun onRaiseException(code: Int, message: String?) {
                Log.e(TAG, "$step onRaiseException code=$code msg=$message")
                verdicts.reportFailure(step, "code=$code $message")
            }
        }
    }

    /**
     * Example: a reader that returns null gives "null", and one that throws with message "x" gives
     * "err:x".
     */
    private fun readSafely(read: () -> String?): String =
        try { read() ?: "null" } catch (e: Exception) { "err:${e.message}" }

    /**
     * putIfAbsent reserves the id before any network work, so a later tcpDestroy can remove it
     * while the connect is still in progress.
     */
    private fun openTcp(id: String, host: String, port: Int, connectTimeoutMs: Int) {
        val socket = Socket()
        if (openSockets.putIfAbsent(id, socket) == null) {
            // Each open socket gets a dedicated thread that connects and then blocks reading until
            // the stream ends or fails.
            Thread {
                try {
                    // A timeout of 0 would wait with no limit.
                    socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                } catch (error: Exception) {
                    // Only report if we were not destroyed in the meantime.
                    if (openSockets.remove(id, socket)) {
                        // The two-argument remove succeeds only if this exact socket is still
                        // mapped, so a destroyed id, or one reused by a new socket, gets no event
                        // from this thread.
                        sendEvent(
                            "onTcpEvent",
                            mapOf(
                                "id" to id,
                                "type" to "error",
                                "message" to (error.message ?: "connect failed"),
                            ),
                        )
                    }
                    runCatching { socket.close() }
                    return@Thread
                }
                // Destroyed during connect → drop the connection silently.
                if (openSockets[id] !== socket) {
                    runCatching { socket.close() }
                    return@Thread
                }

                // The connect event is sent only after the identity check, so listeners never see
                // one for a socket destroyed during its connect.
                sendEvent("onTcpEvent", mapOf("id" to id, "type" to "connect"))

                try {
                    try {
                        val input = socket.getInputStream()
                        // The buffer is reused on every loop pass, which caps each data event at
                        // 1024 bytes.
                        val buffer = ByteArray(1024)
                        while (true) {
                            // Blocks until data arrives; a close from tcpDestroy or OnDestroy
                            // makes it throw and leaves the loop.
                            val read = input.read(buffer)
                            // A return of -1 means the peer closed its side, which leads to the
                            // close event below.
                            if (read < 0) break
                            if (read > 0) {
                                // The chunk is copied out because the next read overwrites the
                                // shared buffer.
                                val chunk = buffer.copyOf(read)
                                // Example: a received byte 0xFF, held as -1 in Kotlin, is sent as
                                // 255.
                                sendEvent(
                                    "onTcpEvent",
                                    mapOf(
                                        "id" to id,
                                        "type" to "data",
                                        // signed bytes → JS unsigned
                                        "data" to chunk.map { it.toInt() and 0xFF },
                                    ),
                                )
                            }
                        }
                        // The close event is sent only when this thread itself removes the entry,
                        // not after a tcpDestroy that already removed it.
                        if (openSockets.remove(id, socket)) {
                            sendEvent("onTcpEvent", mapOf("id" to id, "type" to "close"))
                        }
                    } catch (error: Exception) {
                        if (openSockets.remove(id, socket)) {
                            sendEvent(
                                "onTcpEvent",
                                mapOf(
                                    "id" to id,
                                    "type" to "error",
                                    "message" to (error.message ?: "read failed"),
                                ),
                            )
                        }
                    }
                } finally {
                    // Runs on every exit of the read phase, so the socket is closed even after a
                    // normal end of stream.
                    runCatching { socket.close() }
                }
            }.start()
            // Returns before the thread finishes; results arrive only through onTcpEvent.
            return
        }
        // The new socket is discarded and the socket already stored under this id stays open.
        runCatching { socket.close() }
        throw IllegalStateException("socket $id is already open")
    }

    // 'answered' = open and replied to the status query, 'silent' = open without
    // reply (or no query), 'closed' = connect failed.
    private fun probeHost(
        host: String,
        port: Int,
        connectTimeoutMs: Int,
        answerTimeoutMs: Int,
        query: Boolean,
    ): String {
        // A new socket per probe, closed in the outer finally on every return path.
        val socket = Socket()
        try {
            try {
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // With query off, a successful connect alone counts as open.
                if (!query) return "silent"
                // Only affects the read below, which then throws when no byte arrives within
                // answerTimeoutMs; 0 would wait with no limit.
                socket.soTimeout = answerTimeoutMs
            } catch (e: Exception) {
                return "closed"
            }
            var state = "silent"
            try {
                // DLE EOT 1: ESC/POS real-time status request.
                val output = socket.getOutputStream()
                output.write(byteArrayOf(0x10, 0x04, 0x01))
                output.flush()
                // A single byte is enough to count as an answer; -1 means the peer closed without
                // replying, so the state stays silent.
                if (socket.getInputStream().read() >= 0) state = "answered"
            } catch (e: Exception) {
                // no answer in time: the host stays 'silent'
            }
            return state
        } finally {
            runCatching { socket.close() }
        }
    }

    // Prints through the internal printer service; resolves only after all three steps succeed.
    private fun printInternal(data: ByteArray, promise: Promise) {
        // The volatile field is read once so that a disconnect midway cannot turn it null between
        // the check and the calls.
        val service = printerService
        if (service == null) {
            // The message depends only on the manufacturer check, so any device that fails it gets
            // the second text.
            promise.reject(
                "UNAVAILABLE",
                if (isSunmiDevice()) "Sunmi-Druckdienst nicht verbunden"
                else "iMin SDK not integrated (M4-hw)",
                null,
            )
            return
        }
        val settler = PromiseSettler(promise)
        // Covers a service that never calls back; if the deadline is reached first, any callbacks
        // that come later are only logged.
        settler.scheduleDeadline(30_000L) {
            settler.rejectOnce("PRINT_FAILED", "Drucker meldete kein Ergebnis (30s)", null)
        }
        // The 3 must match the three calls below, each of which reports through its own callback.
        val verdicts = PrintVerdicts(settler, 3)
        try {
            Log.i(TAG, "printBytes ${data.size}B")
            // The calls are made in this order and each returns before its outcome is known, so
            // results come only through the callbacks.
            service.printerInit(createPrintCallback("init", verdicts))
            service.sendRAWData(data, createPrintCallback("raw", verdicts))
            service.lineWrap(3, createPrintCallback("wrap", verdicts))
        } catch (error: Exception) {
            Log.e(TAG, "printBytes failed", error)
            settler.rejectOnce("PRINT_FAILED", error.message ?: "Druckfehler", error)
        }
    }

    // Prints to the first connected USB printer; asks for permission if it is missing.
    private fun printUsbBytes(data: ByteArray, promise: Promise) {
        // Uses the first printer-class device with no way to choose another one.
        val device = findUsbPrinter()
        if (device == null) {
            promise.reject("UNAVAILABLE", "Kein USB-Drucker verbunden", null)
            return
        }
        if (!usbManager.hasPermission(device)) {
            // This path records no pending request, so the receiver settles no promise for it; the
            // caller is rejected and must print again after permission has been granted.
            requestUsbPermission(device)
            promise.reject("PERMISSION_PENDING", "USB-Berechtigung angefordert", null)
            return
        }
        writeUsb(device, data, promise)
    }

    /**
     * Picks the first device in the order the device map gives that has a printer-class interface.
     */
    private fun findUsbPrinter(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { findPrinterInterface(it) != null }

    /**
     * Devices without a printer-class interface are dropped by mapNotNull, and the rest are sorted
     * by device name so the output order stays stable.
     */
    private fun buildDiagnostics(): Map<String, Any?> = mapOf(
        "platform" to "android",
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "apiLevel" to Build.VERSION.SDK_INT,
        "internal" to getInternalStatus(),
        "usbPrinters" to usbManager.deviceList.values
            .mapNotNull(::describeUsbDevice)
            .sortedBy { it["deviceName"] as String },
    )

    /**
     * Scans the interfaces by index and returns the first with the printer class, or null when
     * there is none.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    private fun describeUsbDevice(device: UsbDevice): Map<String, Any?>? {
        // Returning null here is what removes non-printer devices from the diagnostics list.
        val iface = findPrinterInterface(device) ?: return null
        return mapOf(
            "deviceName" to device.deviceName,
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "manufacturerName" to runCatching { device.manufacturerName }.getOrNull(),
            "productName" to runCatching { device.productName }.getOrNull(),
            "interfaceClass" to iface.interfaceClass,
            "interfaceSubclass" to iface.interfaceSubclass,
            "interfaceProtocol" to iface.interfaceProtocol,
            "bulkOut" to (findBulkOutEndpoint(iface) != null),
            "hasPermission" to usbManager.hasPermission(device),
        )
    }

    /**
     * Needs an endpoint that is both outgoing and bulk; interrupt and control endpoints are
     * skipped.
     */
    private fun findBulkOutEndpoint(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount)
            .map { iface.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }

    /**
     * Writes the whole buffer in chunks and settles the promise once, either after the last chunk
     * or at the first failure.
     */
    private fun writeUsb(device: UsbDevice, data: ByteArray, promise: Promise) {
        val iface = findPrinterInterface(device)
        val endpoint = iface?.let(::findBulkOutEndpoint)
        if (iface == null || endpoint == null) {
            promise.reject("PRINT_FAILED", "Kein USB-Druck-Endpoint", null)
            return
        }
        // openDevice returns null when the device cannot be opened, for example once it has been
        // unplugged.
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            promise.reject("PRINT_FAILED", "USB-Verbindung fehlgeschlagen", null)
            return
        }
        try {
            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            connection.claimInterface(iface, true)
            var offset = 0
            var stalls = 0
            while (offset < data.size) {
                // Example: 40000 bytes go out as 16384, 16384 and 7232, as long as each transfer
                // sends its full length.
                val length = minOf(16_384, data.size - offset)
                // Each transfer waits up to 5 seconds; a partial send moves the offset by only the
                // sent count, and the rest is sent on the next loop pass.
                val sent = connection.bulkTransfer(endpoint, data, offset, length, 5_000)
                // A negative count means the transfer failed or timed out, which ends the print
                // right away.
                if (sent < 0) {
                    Log.e(TAG, "usb bulkTransfer failed at $offset")
                    promise.reject("PRINT_FAILED", "USB-Übertragung fehlgeschlagen", null)
                    return
                }
                // sent=0 without error = stall; endless-retry = hang. Abort instead.
                if (sent == 0) {
                    // Example: three zero-length results in a row reject, but a non-zero send in
                    // between resets the count.
                    stalls++
                    if (stalls >= 3) {
                        Log.e(TAG, "usb bulkTransfer stalled at $offset")
                        promise.reject("PRINT_FAILED", "USB-Übertragung blockiert", null)
                        return
                    }
                } else {
                    stalls = 0
                }
                offset += sent
            }
            Log.i(TAG, "usb printed ${data.size}B")
            promise.resolve(null)
        } finally {
            connection.releaseInterface(iface)
            connection.close()
        }
    }

    private companion object {
        const val TAG = "SelmeVo"
        const val SUNMI_MANUFACTURER = "SUNMI"
        const val SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        const val SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
        /**
         * The same action is used to build the permission intent and to filter the receiver, so
         * the two must stay equal.
         */
        const val ACTION_USB_PERMISSION = "com.example.pos.USB_PERMISSION"
    }

    /**
     * Ties the waiting promise to a device name, which the receiver compares with the device in
     * the broadcast.
     */
    private data class PendingUsbPermission(
        val deviceName: String,
        val promise: Promise,
    )
}
