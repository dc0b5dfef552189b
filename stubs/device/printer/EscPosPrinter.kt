// Stand-in for an ESC/POS network printer (a device) on loopback: it keeps what it receives,
// answers the real-time status request DLE EOT 1 with a status byte, and can send bytes back to
// the client that is connected.
package device.printer

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class EscPosPrinter(port: Int = 0) : AutoCloseable {
  private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
  private val received = ByteArrayOutputStream()
  @Volatile private var client: OutputStream? = null

  val port: Int get() = server.localPort

  val bytes: ByteArray get() = synchronized(received) { received.toByteArray() }

  init {
    thread(isDaemon = true, name = "escpos-printer") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) {
          socket.use {
            val output = it.getOutputStream().also { out -> client = out }
            val input = it.getInputStream()
            var last = -1
            var beforeLast = -1
            while (true) {
              val b = runCatching { input.read() }.getOrDefault(-1)
              if (b < 0) break
              synchronized(received) { received.write(b) }
              // DLE EOT 1: printer status, online with no error.
              if (beforeLast == 0x10 && last == 0x04 && b == 1) output.write(STATUS_ONLINE)
              beforeLast = last
              last = b
            }
          }
        }
      }
    }
  }

  /** Sends [data] to the connected client. */
  fun reply(data: ByteArray) {
    client?.apply { write(data); flush() } ?: error("no client connected")
  }

  override fun close() = server.close()

  companion object {
    const val STATUS_ONLINE = 0x12
  }
}
