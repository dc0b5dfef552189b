package app.tse

/**
 * One ustar header block of the TSE store. [counter] is the signature counter of a log entry,
 * read from its file name (`..._Sig-<n>_...`), and null for other files.
 */
internal class UstarHeader(val size: Long, val counter: Long?) {
    companion object {
        private val SIGNATURE_COUNTER = Regex("_Sig-(\\d+)_")

        /** Null when the block is no ustar header. */
        fun parse(block: ByteArray): UstarHeader? {
            if (block.size < 512 || String(block, 257, 5, Charsets.US_ASCII) != "ustar") return null
            val name = ByteUtils.INSTANCE.readCString(block, 0, 100)
            val size = ByteUtils.INSTANCE.readCString(block, 124, 12).trim().toLongOrNull(8) ?: return null
            return UstarHeader(size, SIGNATURE_COUNTER.find(name)?.groupValues?.get(1)?.toLongOrNull())
        }
    }
}
