// The USB printer of the stage: what the app sends over a bulk transfer arrives here, in order.
package example

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
  @Implementation
  public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    synchronized(received) { received.write(buffer, offset, length) }
    return length
  }

  companion object {
    val received = ByteArrayOutputStream()
  }
}
