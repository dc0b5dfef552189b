/*
 * Exercises the SelmeVo printing module against Stage's simulated printers: an internal print
 * service, USB printers gated by permission, and a TCP printer on a local port. The tests read
 * diagnostics and availability, send a receipt to each target and check the bytes received. They
 * check that USB permission requests go one at a time. A TCP socket is opened, written, read and
 * closed, and its traffic arrives as events on other threads, hence the polling in awaitEvents.
 */
package selmevo

import example.Stage
import example.UsbPrinterConnection
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelmeVoModuleTest {
  private val stage = Stage()
  /**
   * 300 bytes whose values run through 32 to 127: each index mod 96, plus 32.
   */
  private val receipt = ByteArray(300) { (it % 96 + 32).toByte() }

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("SelmeVo", function, *args)

  @Test
  @Suppress("UNCHECKED_CAST")
  fun diagnosticsAndAvailabilityTellEachPrinter() {
    stage.attachUsb("usb-printer", 0x0416, 0x5011, printer = true)
    stage.attachUsb("usb-stick", 0x1370, 0x0505)
    val diagnostics = call("getPrinterDiagnostics").value as Map<String, Any?>
    assertEquals(true, (diagnostics["internal"] as Map<String, Any?>)["available"])
    val printers = diagnostics["usbPrinters"] as List<Map<String, Any?>>
    // Only the device attached as a printer is listed, with a bulk-out endpoint found and no
    // permission yet; the stick is left out.
    assertEquals(listOf(listOf("usb-printer", true, false)), printers.map { listOf(it["deviceName"], it["bulkOut"], it["hasPermission"]) })
    // Only the internal printer kind is available here: USB has no permitted printer, and network
    // reports false.
    assertEquals(listOf(true, false, false), listOf("internal_sunmi", "usb_escpos", "network").map { call("isAvailable", it).value })
  }

  @Test
  fun receiptsReachTheSunmiServiceAndTheUsbPrinter() {
    assertEquals(null, call("printBytes", "internal_sunmi", receipt.toList()).code)
    // The internal path wraps the receipt with ESC @ (0x1B 0x40) before it and three line feeds
    // after it.
    assertArrayEquals(byteArrayOf(0x1B, 0x40) + receipt + "\n\n\n".toByteArray(), stage.sunmi.bytes)
    assertEquals("UNAVAILABLE", call("printBytes", "usb_escpos", receipt.toList()).code)
    stage.attachUsb("usb-printer", 0x0416, 0x5011, printer = true)
    // A USB print without permission asks for it and rejects PERMISSION_PENDING. After the grant,
    // the same call sends the bare receipt, with no prefix or feeds.
    assertEquals("PERMISSION_PENDING", call("printBytes", "usb_escpos", receipt.toList()).code)
    stage.answerUsbPermission("usb-printer", true)
    assertEquals(null, call("printBytes", "usb_escpos", receipt.toList()).code)
    assertArrayEquals(receipt, UsbPrinterConnection.received.toByteArray())
    // An unknown printer kind rejects UNAVAILABLE, just as an unusable one does.
    assertEquals("UNAVAILABLE", call("printBytes", "laser", receipt.toList()).code)
  }

  @Test
  fun oneUsbPermissionRequestAtATime() {
    stage.attachUsb("usb-printer", 0x0416, 0x5011, printer = true)
    val first = stage.start("SelmeVo", "requestUsbPermission", "usb-printer")
    // A second request while the first waits is rejected, not queued. The first resolves "granted"
    // on the answer, a later one "already_granted", and an unknown device rejects UNAVAILABLE.
    assertEquals("PERMISSION_PENDING", call("requestUsbPermission", "usb-printer").code)
    stage.answerUsbPermission("usb-printer", true)
    assertEquals("granted", first[0]?.value)
    assertEquals("already_granted", call("requestUsbPermission", "usb-printer").value)
    assertEquals("UNAVAILABLE", call("requestUsbPermission", "gone").code)
  }

  @Test
  fun tcpProbeAndSocketReachTheNetworkPrinter() {
    val port = stage.printer.port
    assertEquals(
      listOf(mapOf("ip" to "127.0.0.1", "port" to port, "answered" to true)),
      call("probeTcpHosts", listOf("127.0.0.1", "127.0.0.2"), port, 500, 500, true).value,
    )
    call("tcpOpen", "p1", "127.0.0.1", port, 1000)
    // The connect event arrives on another thread, so the test waits for it before writing.
    awaitEvents(1)
    assertEquals(null, call("tcpWrite", "p1", listOf(27, 64)).code)
    // The reply arrives as a data event, with its bytes as ints: "OK" is 79, 75.
    stage.printer.reply("OK".toByteArray())
    awaitEvents(2)
    call("tcpDestroy", "p1")
    // The short sleep lets any late event land before the list is compared, so an extra event
    // would fail the test.
    Thread.sleep(200)
    assertEquals(
      listOf(mapOf("id" to "p1", "type" to "connect"), mapOf("id" to "p1", "type" to "data", "data" to listOf(79, 75))),
      stage.events.map { it.second },
    )
    // Writing after tcpDestroy rejects TCP_CLOSED.
    assertEquals("TCP_CLOSED", call("tcpWrite", "p1", listOf(1)).code)
  }

  /**
   * Polls every 10 ms for up to 5 s and returns quietly on timeout, leaving the assertions that
   * follow to fail.
   */
  private fun awaitEvents(count: Int) {
    val deadline = System.currentTimeMillis() + 5_000
    while (stage.events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }
}
