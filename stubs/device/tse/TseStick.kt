// Stand-in for a TSE stick (a device): it lays out the stick's volume in a folder and answers
// each command written to TSE_COMM.DAT from its own state, the way TseClient and TseBlockCodec
// read the answers. Finished transactions are appended to TSE_TAR.001 as ustar log entries.
package device.tse

import app.tse.CredentialDeriver
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TseStick(val dir: File, seed: String) : AutoCloseable {
  private val publicKey = byteArrayOf(4) + sha384("$seed/x") + sha384("$seed/y")
  val serial: ByteArray = MessageDigest.getInstance("SHA-256").digest(publicKey)
  private val factory = CredentialDeriver.INSTANCE.deriveCredentials(seed, serial)

  private val pins = mutableMapOf(ADMIN to factory.adminPin, TIME_ADMIN to factory.timeAdminPin, PUK to factory.puk)
  private val tries = mutableMapOf(ADMIN to MAX_TRIES, TIME_ADMIN to MAX_TRIES, PUK to MAX_TRIES)
  private val changed = mutableSetOf<Int>()
  private val loggedIn = mutableSetOf<Int>()
  val clients = mutableListOf<String>()
  private val openTransactions = sortedMapOf<Long, String>()
  private var lifecycle = 0
  private var selfTestPassed = false
  private var timeOffset: Long? = null
  private var nextTransaction = 1L
  private var signatureCounter = 0L
  private var usedBlocks = 0L
  private var pending: Pending? = null
  /**
   * The PEM armor here wraps the raw serial and key bytes, not the DER-encoded X.509 certificate
   * that the CERTIFICATE label holds under the PEM standard, so a parser that expects a real
   * certificate fails on it.
   */
  private val certificate = ("-----BEGIN CERTIFICATE-----\n" +
    java.util.Base64.getMimeEncoder(64, byteArrayOf(10)).encodeToString(serial + publicKey) + "\n-----END CERTIFICATE-----\n").toByteArray()

  private class Pending(val event: Int, val number: Long, val clientId: String, val block: Long, val size: Long)

  private val comm = File(dir, "TSE_COMM.DAT")
  private var lastBlock = ByteArray(BLOCK)
  private var counter = 1L
  @Volatile private var running = true
  private val worker = Thread({ serve() }, "tse-stick")

  init {
    dir.mkdirs()
    File(dir, "TSE_TAR.001").writeBytes(ByteArray(0))
    writeInfo()
    answer(0, ByteArray(0))
    worker.isDaemon = true
    worker.start()
  }

  override fun close() {
    running = false
    worker.join()
  }

  private fun serve() {
    while (running) {
      val block = runCatching { RandomAccessFile(comm, "r").use { f -> ByteArray(BLOCK).also { f.readFully(it) } } }
        .getOrNull()
      if (block != null && !block.contentEquals(lastBlock)) {
        val length = u16(block, 0)
        val command = block.copyOfRange(2, 2 + length.coerceIn(0, BLOCK - 2))
        val (status, payload) = runCatching { handle(command) }.getOrElse { DEVICE_ERROR to ByteArray(0) }
        writeInfo()
        answer(status, payload)
      }
      Thread.sleep(5)
    }
  }

  private fun answer(status: Int, payload: ByteArray) {
    val block = ByteBuffer.allocate(BLOCK).putInt(counter++.toInt()).put(0xff.toByte())
      .putShort((payload.size + 2).toShort()).put(payload).putShort(status.toShort()).array()
    RandomAccessFile(comm, "rw").use { it.write(block) }
    lastBlock = block
  }

  private fun handle(c: ByteArray): Pair<Int, ByteArray> {
    val none = ByteArray(0)
    return when (c[0].toInt() and 0xff) {
      0x20 -> verify(c[2].toInt(), string(c, 4, c[3].toInt())).also { if (it == OK) loggedIn.add(c[2].toInt()) } to none
      0x21 -> OK.also { loggedIn.remove(c[2].toInt()) } to none
      0x22 -> change(PUK, c, 3, c[2].toInt()) to none
      0x23 -> change(PUK, c, 2, PUK) to none
      0x24 -> change(c[2].toInt(), c, 3, c[2].toInt()) to none
      0x40 -> { selfTestPassed = true; (if (string(c, 3, c[2].toInt()) in clients) OK else NOT_REGISTERED) to none }
      0x41 -> when {
        ADMIN !in loggedIn -> NOT_AUTHORIZED to none
        else -> OK.also { string(c, 3, c[2].toInt()).let { id -> if (id !in clients) clients.add(id) } } to none
      }
      0x43 -> page(clients, u32(c, 2), 16) { id -> id.toByteArray().copyOf(31) }
      0x60, 0x62 -> (if (ADMIN in loggedIn) OK else NOT_AUTHORIZED) to none
      0x70 -> when {
        lifecycle != 0 -> WRONG_STATE
        ADMIN !in loggedIn -> NOT_AUTHORIZED
        else -> OK.also { lifecycle = 1 }
      } to none
      0x80 -> (if (TIME_ADMIN in loggedIn) OK.also { timeOffset = u64(c, 2) - nowSeconds(0) } else NOT_AUTHORIZED) to none
      0x85 -> {
        val clientId = string(c, 7, c[6].toInt())
        val numbers = openTransactions.filter { clientId.isEmpty() || it.value == clientId }.keys.toList()
        page(numbers, u32(c, 2), 62) { ByteBuffer.allocate(8).putLong(it).array() }
      }
      0x86 -> {
        val offset = u32(c, 2)
        if (offset >= certificate.size) return END_OF_LIST to none
        val chunk = certificate.copyOfRange(offset, minOf(certificate.size, offset + 400))
        OK to ByteBuffer.allocate(2 + chunk.size).putShort(chunk.size.toShort()).put(chunk).array()
      }
      0x90 -> transaction(c)
      0x95 -> sign()
      else -> DEVICE_ERROR to none
    }
  }

  /** Checks a PIN or PUK against its tries: a wrong one counts down, none left is blocked. */
  private fun verify(role: Int, pin: String): Int {
    val left = tries.getValue(role)
    if (left == 0) return if (role == PUK) PUK_BLOCKED else PIN_BLOCKED
    if (pins[role] == pin) return OK.also { tries[role] = MAX_TRIES }
    tries[role] = left - 1
    return TRIES_LEFT or (left - 1)
  }

  /** Verifies the credential at [at] against [checked], then sets [target] to the one after it. */
  private fun change(checked: Int, c: ByteArray, at: Int, target: Int): Int {
    val oldLength = c[at].toInt()
    val status = verify(checked, string(c, at + 1, oldLength))
    if (status != OK) return status
    pins[target] = string(c, at + 2 + oldLength, c[at + 1 + oldLength].toInt())
    tries[target] = MAX_TRIES
    changed.add(target)
    if (checked == target && target != PUK) loggedIn.add(target)
    return OK
  }

  private fun transaction(c: ByteArray): Pair<Int, ByteArray> {
    val event = c[2].toInt()
    val idLength = c[3].toInt()
    val clientId = string(c, 4, idLength)
    val number = u64(c, 4 + idLength)
    val size = u64(c, 12 + idLength)
    if (lifecycle != 1) return WRONG_STATE to ByteArray(0)
    if (clientId !in clients) return NOT_REGISTERED to ByteArray(0)
    val transaction = when (event) {
      START -> nextTransaction++.also { openTransactions[it] = clientId }
      else -> number.takeIf { openTransactions[it] == clientId } ?: return UNKNOWN_TRANSACTION to ByteArray(0)
    }
    if (event == FINISH) openTransactions.remove(transaction)
    pending = Pending(event, transaction, clientId, usedBlocks, size)
    return OK to ByteBuffer.allocate(8).putLong(usedBlocks + 1).array()
  }

  /** Signs the pending transaction event and appends its log entry to the store. */
  private fun sign(): Pair<Int, ByteArray> {
    val p = pending ?: return WRONG_STATE to ByteArray(0)
    pending = null
    val counter = ++signatureCounter
    val logTime = nowSeconds(timeOffset ?: 0)
    val store = File(dir, "TSE_TAR.001")
    val data = RandomAccessFile(store, "rw").use { f ->
      ByteArray(p.size.toInt()).also { if (f.length() >= (p.block + 1) * BLOCK + p.size) { f.seek((p.block + 1) * BLOCK); f.readFully(it) } }
    }
    val kind = if (p.event == START) "Start" else if (p.event == FINISH) "Finish" else "Update"
    val name = "Unixt_${logTime}_Sig-${counter}_Log-Tra_No-${p.number}_${kind}_Client-${p.clientId}.log"
    RandomAccessFile(store, "rw").use { f -> f.seek(p.block * BLOCK); f.write(ustarHeader(name, p.size, logTime)) }
    usedBlocks = p.block + 1 + (p.size + BLOCK - 1) / BLOCK
    // The signature is an HMAC-SHA384 keyed with the public key bytes, not the ECDSA signature a
    // TSE under the BSI technical guideline produces, so an ECDSA verifier cannot check it against
    // the certificate.
    val mac = Mac.getInstance("HmacSHA384").apply { init(SecretKeySpec(publicKey, "HmacSHA384")) }
    val signature = mac.doFinal(ByteBuffer.allocate(24).putLong(p.number).putLong(counter).putLong(logTime).array() + data)
    return OK to ByteBuffer.allocate(64 + signature.size).putLong(p.number).put(serial).putLong(logTime)
      .putLong(counter).putLong(signature.size.toLong()).put(signature).array()
  }

  private fun <T> page(items: List<T>, from: Int, size: Int, encode: (T) -> ByteArray): Pair<Int, ByteArray> {
    if (from > 0 && from >= items.size) return END_OF_LIST to ByteArray(0)
    val chunk = items.drop(from).take(size)
    return OK to chunk.fold(byteArrayOf(chunk.size.toByte())) { acc, item -> acc + encode(item) }
  }

  /** TSE_INFO.DAT in the layout TseInfo reads, following the state. */
  private fun writeInfo() {
    val b = ByteBuffer.allocate(BLOCK)
    b.put("PTDESB01".toByteArray())
    b.putInt(20, 2097152)
    b.put(28, ((if (timeOffset != null) 1 else 0) or (if (selfTestPassed) 2 else 0)).toByte())
    b.put(29, lifecycle.toByte())
    b.put(30, (if (openTransactions.isEmpty()) 0 else 1).toByte())
    b.put(32, ((if (PUK in changed) 1 else 0) or (if (ADMIN in changed) 2 else 0) or (if (TIME_ADMIN in changed) 4 else 0)).toByte())
    b.putInt(36, 86400).putInt(40, openTransactions.size).putInt(44, 512).putInt(48, signatureCounter.toInt())
    b.putInt(52, 20_000_000).putInt(56, clients.size).putInt(60, 100)
    b.putLong(64, nowSeconds(0) + 5 * 365 * 86400L).putLong(72, usedBlocks * BLOCK)
    b.putInt(80, 0x010000).putInt(84, 0x010203)
    b.position(88); b.put("USB".toByteArray())
    b.put(106, publicKey.size.toByte())
    b.position(107); b.put(publicKey)
    b.putInt(208, 3600)
    b.position(256); b.put(serial); b.put("BSI-K-TR-0000-2026".toByteArray())
    File(dir, "TSE_INFO.DAT").writeBytes(b.array())
  }

  private fun ustarHeader(name: String, size: Long, mtime: Long): ByteArray {
    val h = ByteArray(BLOCK)
    fun put(at: Int, text: String) = text.toByteArray().copyInto(h, at)
    put(0, name)
    put(100, "0000644")
    put(108, "0000000")
    put(116, "0000000")
    put(124, "%011o".format(size))
    put(136, "%011o".format(mtime))
    put(148, "        ")
    put(156, "0")
    put(257, "ustar")
    put(263, "00")
    put(265, "tse")
    put(297, "tse")
    put(148, "%06o".format(h.sumOf { it.toInt() and 0xff }) + "\u0000 ")
    return h
  }

  private fun nowSeconds(offset: Long) = System.currentTimeMillis() / 1000 + offset

  private fun sha384(text: String) = MessageDigest.getInstance("SHA-384").digest(text.toByteArray())

  private fun string(b: ByteArray, at: Int, length: Int) = String(b, at, length, Charsets.UTF_8)

  private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

  private fun u32(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).int

  private fun u64(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 8).long

  companion object {
    const val BLOCK = 512
    const val ADMIN = 1
    const val TIME_ADMIN = 2
    const val PUK = 0
    const val MAX_TRIES = 3
    const val START = 0
    const val FINISH = 2
    const val OK = 0
    const val END_OF_LIST = 0x1007
    const val NOT_AUTHORIZED = 0x100D
    const val WRONG_STATE = 0x100F
    const val NOT_REGISTERED = 0x1011
    const val UNKNOWN_TRANSACTION = 0x1012
    const val PIN_BLOCKED = 0x1052
    const val PUK_BLOCKED = 0x1053
    const val TRIES_LEFT = 0x63C0
    const val DEVICE_ERROR = 0x6F00
  }
}
