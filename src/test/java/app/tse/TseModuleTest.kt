/*
 * Runs PosTse against Stage's simulated stick through its whole life. It opens a volume and sets
 * it up with PUK, admin PIN, time-admin PIN, seed and client IDs. It then signs, lists and exports
 * transactions, counts credentials down and recovers them, and checks the rejection codes. Each
 * call yields either a value or a code, and map casts the value of calls that answer with a map.
 * Most tests need openAndSetUp first, since the stick starts in the factory lifecycle.
 */
package app.tse

import example.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class TseModuleTest {
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("PosTse", function, *args)

  @Suppress("UNCHECKED_CAST")
  private fun map(function: String, vararg args: Any?) = call(function, *args).value as Map<String, Any?>

  /**
   * Open must report the factory lifecycle, and setup must move it to initialized. The three
   * credentials are PUK 123456, admin PIN 11111 and time-admin PIN 22222, as the later tests use
   * them.
   */
  private fun openAndSetUp(seed: String = stage.seed) {
    assertEquals("factory", map("open", mapOf("kind" to "volume", "path" to stage.stick.dir.path))["lifecycle"])
    assertEquals("initialized", map("setup", "123456", "11111", "22222", seed, listOf("POS-1", "POS-2"))["lifecycle"])
  }

  @Test
  fun transactionsAreSignedListedAndExported() {
    openAndSetUp()
    assertEquals(listOf("POS-1", "POS-2"), call("listClients").value)
    // Starting and finishing a transaction each take one signature, giving counters 1 and 2.
    // Counters come back as Double and transaction numbers as Long.
    val started = map("startTransaction", "POS-1", "Kassenbeleg-V1", "Beleg^10.00")
    assertEquals(listOf(1L), call("openTransactions").value)
    val finished = map("finishTransaction", "POS-1", 1, "Kassenbeleg-V1", "Beleg^10.00")
    assertEquals(1.0, started["signatureCounter"])
    assertEquals(2.0, finished["signatureCounter"])
    assertEquals(emptyList<Long>(), call("openTransactions").value)
    assertTrue((call("certificate").value as String).startsWith("-----BEGIN CERTIFICATE-----"))

    // Null bounds export every entry. The exported file is listed with the system tar tool, so the
    // test needs tar on the path.
    val export = map("exportTar", null, null)
    val listing = ProcessBuilder("tar", "tf", File(URI(export["uri"] as String)).path).start()
      .inputStream.reader().readLines()
    assertEquals(2, listing.size)
    assertTrue(listing[0].contains("_Sig-1_") && listing[1].contains("_Sig-2_"))
    // Only entries after counter 1, and no more than the one asked for.
    val later = map("exportTar", 1, 1)
    assertEquals(listOf(2.0, 2.0, true), listOf(later["firstSignatureCounter"], later["lastSignatureCounter"], later["complete"]))
    // With no lower bound but a limit of one, two entries exist and only one is exported, so
    // complete is false.
    assertEquals(false, map("exportTar", null, 1)["complete"])
  }

  @Test
  fun credentialsCountDownAndRecover() {
    openAndSetUp()
    // A wrong admin PIN is a result, not a rejection: ok false with 2 retries left. The right PIN
    // then gives ok true with retriesLeft null.
    assertEquals(mapOf("ok" to false, "retriesLeft" to 2), map("authenticate", "admin", "99999"))
    assertEquals(mapOf("ok" to true, "retriesLeft" to null), map("authenticate", "admin", "11111"))
    assertEquals(null, call("logout", "admin").code)
    // After the PUK changes to 654321 the old one fails, and the new PUK unblocks the time-admin
    // PIN, setting it to 33333.
    assertEquals(null, call("changePuk", "123456", "654321").code)
    assertEquals("AUTH_FAILED", call("changePuk", "123456", "111111").code)
    assertEquals(mapOf("ok" to true, "retriesLeft" to null), map("unblockPin", "time_admin", "654321", "33333"))
    assertEquals(true, map("runSelfTest")["selfTestPassed"])
    // The original time-admin PIN 22222 no longer works after the unblock; 33333 does.
    assertEquals("AUTH_FAILED", call("setTime", 1_800_000_000, "22222").code)
    assertEquals(true, map("setTime", 1_800_000_000, "33333")["timeSet"])
  }

  @Test
  fun refusalsUseTheModulesCodes() {
    openAndSetUp()
    // An empty client ID rejects with DEVICE_ERROR. A PIN containing a letter rejects with
    // AUTH_FAILED rather than counting a retry, and the cashier role rejects with DEVICE_ERROR.
    assertEquals("DEVICE_ERROR", call("registerClient", "").code)
    assertEquals("AUTH_FAILED", call("authenticate", "admin", "12a45").code)
    assertEquals("DEVICE_ERROR", call("authenticate", "cashier", "11111").code)
    assertEquals("UNKNOWN_TRANSACTION", call("finishTransaction", "POS-1", 7, "Kassenbeleg-V1", "").code)
    assertEquals("ALREADY_INITIALIZED", call("setup", "123456", "11111", "22222", stage.seed, listOf("POS-1")).code)
    call("close")
    assertEquals("NOT_OPEN", call("info").code)
    // After close, info rejects NOT_OPEN, and the SD card volume holds no stick, so open rejects
    // NOT_FOUND.
    assertEquals("NOT_FOUND", call("open", mapOf("kind" to "volume", "path" to stage.sdCard.path)).code)
  }

  @Test
  fun aWrongSeedStopsSetupBeforeThePukIsSent() {
    map("open", mapOf("kind" to "volume", "path" to stage.stick.dir.path))
    // A seed other than the stick's fails setup before the PUK is changed, so info still reports
    // the puk credential unchanged. An empty seed is refused as SETUP_UNSUPPORTED.
    assertEquals("AUTH_FAILED", call("setup", "123456", "11111", "22222", "another-seed", listOf("POS-1")).code)
    @Suppress("UNCHECKED_CAST")
    val changed = map("info")["credentialsChanged"] as Map<String, Boolean>
    assertEquals(false, changed["puk"])
    assertEquals("SETUP_UNSUPPORTED", call("setup", "123456", "11111", "22222", "", listOf("POS-1")).code)
  }

  @Test
  fun initializeRegistersTheClientThatSetupLeftOut() {
    map("open", mapOf("kind" to "volume", "path" to stage.stick.dir.path))
    // Setup with an empty client list rejects CLIENT_NOT_REGISTERED. Initialize with the same
    // credentials and one ID then reaches initialized and registers POS-9 as the only client.
    assertEquals("CLIENT_NOT_REGISTERED", call("setup", "123456", "11111", "22222", stage.seed, emptyList<String>()).code)
    assertEquals("initialized", map("initialize", "123456", "11111", "22222", "POS-9")["lifecycle"])
    assertEquals(listOf("POS-9"), call("listClients").value)
  }
}
