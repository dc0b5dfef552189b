/*
 * Covers pure TSE helpers. StatusCodes turns status words into tries left, retryability and module
 * error codes. UstarHeader reads size and signature counter from a 512-byte tar header.
 * ClientMemory keeps client IDs per key through the application context, so a new instance sees
 * them.
 */
package app.tse

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TseRulesTest {
  @Test
  fun statusWordsMapToTriesAndCodes() {
    // 0x63C2 gives 2 tries left and 0x63C1 is retryable, while 0x63C0 is not retryable; 0x1007
    // carries no try count.
    assertEquals(2, StatusCodes.triesLeft(0x63C2))
    assertNull(StatusCodes.triesLeft(0x1007))
    assertTrue(StatusCodes.isRetryable(0x63C1))
    assertFalse(StatusCodes.isRetryable(0x63C0))
    assertEquals(
      listOf("AUTH_FAILED", "NOT_FOUND", "CLIENT_NOT_REGISTERED", "UNKNOWN_TRANSACTION", "AUTH_FAILED", "DEVICE_ERROR"),
      listOf(0x63C0, 0x1007, 0x1011, 0x1012, 0x1052, 0x6F00).map(StatusCodes::errorCode),
    )
    assertEquals("0x1011 (CLIENT_NOT_REGISTERED)", StatusCodes.describe(0x1011))
  }

  @Test
  fun ustarHeadersGiveSizeAndSignatureCounter() {
    // Places the name at offset 0, the octal size at 124 and the magic at 257, as in the ustar
    // format.
    fun header(name: String, size: String, magic: String = "ustar") = ByteArray(512).also {
      name.toByteArray().copyInto(it)
      size.toByteArray().copyInto(it, 124)
      magic.toByteArray().copyInto(it, 257)
    }
    val entry = UstarHeader.parse(header("Unixt_1_Sig-42_Log-Tra_No-3_Finish_Client-A.log", "00000001750"))!!
    // Octal 1750 is 1000 decimal; the counter 42 comes from the Sig-42 part of the name.
    assertEquals(1000L, entry.size)
    assertEquals(42L, entry.counter)
    // A name without a Sig- part gives a null counter, while a wrong magic makes parse return null
    // altogether.
    assertNull(UstarHeader.parse(header("info.csv", "00000000012"))!!.counter)
    assertNull(UstarHeader.parse(header("a.log", "00000000012", magic = "none!")))
  }

  @Test
  fun rememberedClientsAreNewestFirstAndOutliveTheStore() {
    val store = ClientMemory { RuntimeEnvironment.getApplication() }
    store.put("serial", "A")
    store.put("serial", "B")
    // Putting A again moves it to the front instead of adding a duplicate. Update then replaces
    // the newest entry, A, with C.
    store.put("serial", "A")
    assertEquals(listOf("A", "B"), ClientMemory { RuntimeEnvironment.getApplication() }.getList("serial"))
    store.update("serial", "C")
    assertEquals(listOf("C", "B"), store.getList("serial"))
    assertEquals(emptyList<String>(), store.getList("other"))
  }
}
