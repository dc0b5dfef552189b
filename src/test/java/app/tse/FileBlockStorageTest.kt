/*
 * Exercises FileBlockStorage over a temporary directory. The handle from open addresses 512-byte
 * blocks by index, so writing 1024 bytes at block 2 grows the file to cover blocks 0 through 3.
 * Reads past the end come back zero-filled, and a missing file fails both reads and writes with
 * IOException.
 */
package app.tse

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.file.Files

/** libtsefile through FileBlockStorage, as TseClient reaches the stick's files. */
@RunWith(RobolectricTestRunner::class)
class FileBlockStorageTest {
  private val dir = Files.createTempDirectory("blocks").toFile()
  private val storage = FileBlockStorage(dir.path)

  @Test
  fun blocksAreWrittenAndReadAtTheirIndex() {
    // The file is created first; open on a missing name still returns a handle, as the second test
    // shows, but its reads and writes then fail.
    File(dir, "TSE_TAR.001").writeBytes(ByteArray(0))
    val file = storage.open("TSE_TAR.001")
    val data = ByteArray(1024) { (it % 251).toByte() }
    file.writeAt(2, data)
    // Two blocks written at block 2 end at byte 4 × 512 = 2048.
    assertEquals(4 * 512L, File(dir, "TSE_TAR.001").length())
    assertArrayEquals(data.copyOfRange(512, 1024), file.readAt(3, 1))
    // Past the end of the file the blocks read as zero.
    assertArrayEquals(data.copyOfRange(512, 1024) + ByteArray(1024), file.readAt(3, 3))
    assertTrue(storage.exists("TSE_TAR.001"))
    // exists answers false for ".", the directory itself, though that path is present.
    assertFalse(storage.exists("."))
  }

  @Test
  fun aMissingFileFailsWithTheSystemsMessage() {
    val missing = storage.open("TSE_COMM.DAT")
    val read = runCatching { missing.readAt(0, 1) }.exceptionOrNull()
    // The message carries the system's own text, checked only for "No such file".
    assertTrue(read is IOException && read.message!!.contains("No such file"))
    assertTrue(runCatching { missing.writeAt(0, ByteArray(512)) }.exceptionOrNull() is IOException)
  }
}
