// Stand-in for the Sunmi printer service (a device service): it keeps the bytes it is sent and
// reports each step through the callback, as the service does once a step has run.
package device.printer

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService
import java.io.ByteArrayOutputStream

class SunmiPrinterService : IWoyouService.Stub() {
  private val printed = ByteArrayOutputStream()

  val bytes: ByteArray get() = synchronized(printed) { printed.toByteArray() }

  override fun getPrinterVersion(): String = "1.0"

  override fun getPrinterModal(): String = "T2"

  override fun printerInit(callback: ICallback) = run(callback) { printed.write(byteArrayOf(0x1B, 0x40)) }

  override fun sendRAWData(data: ByteArray, callback: ICallback) = run(callback) { printed.write(data) }

  override fun lineWrap(n: Int, callback: ICallback) = run(callback) { repeat(n) { printed.write('\n'.code) } }

  private fun run(callback: ICallback, step: () -> Unit) {
    synchronized(printed) { step() }
    callback.onRunResult(true)
  }
}
