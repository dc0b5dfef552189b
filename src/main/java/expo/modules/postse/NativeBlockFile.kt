/*
 * Loads the tsefile native library when the object is first used and keeps any load error, so
 * available reports the failure instead of the load throwing; the external functions read and
 * write data by path and block index.
 */
package expo.modules.postse

internal object NativeBlockFile {
    private val loadError = runCatching {
        System.loadLibrary("tsefile")
    }.exceptionOrNull()

    val available: Boolean
        get() = loadError == null

    @JvmStatic
    external fun nativeReadAt(path: String, blockIndex: Long, count: Int): ByteArray

    @JvmStatic
    external fun nativeWriteAt(path: String, blockIndex: Long, data: ByteArray)
}
