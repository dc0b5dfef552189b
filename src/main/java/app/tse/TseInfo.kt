/*
 * Decodes a 512-byte TSE_INFO.DAT block into typed status fields and exposes them as a map. parse
 * checks the size and PTDE header and hands a copy to the private constructor, whose property
 * initialisers and init block read each field at a fixed offset. The public key is length-prefixed
 * at byte 106, and the serial occupies bytes 256 to 287. toMap turns every counter into a Double
 * and reports zero or empty values of some fields as null. StorageLocator uses isHeader alone to
 * probe files from their first 8 bytes.
 */
package app.tse

import java.security.MessageDigest

/**
 * raw is the copy made in parse, so later changes to the caller's array cannot alter these fields.
 */
class TseInfo private constructor(private val raw: ByteArray) {
    val customizationId: String = readString(raw, 0, 8)
    /**
     * Capacity is counted in 512-byte units: a value of 2048 gives 1,048,576 bytes, computed in
     * Long so large counts do not overflow Int.
     */
    private val storageCapacityBytes: Long = readUInt32(raw, 20) * 512L
    /**
     * Byte 28 packs flags: bit 0 is time set and bit 1 is self-test passed, so 0x03 sets both.
     */
    private val timeSet: Boolean = (readUInt8(raw, 28) and 0x01) != 0
    private val selfTestPassed: Boolean = (readUInt8(raw, 28) and 0x02) != 0
    val lifecycleCode: Int = readUInt8(raw, 29)
    private val transactionInProgress: Boolean = readUInt8(raw, 30) != 0
    /**
     * Byte 32 packs credential flags: 0x01 PUK, 0x02 admin PIN, 0x04 time-admin PIN; 0x05 sets PUK
     * and time-admin only.
     */
    val pukSet: Boolean = (readUInt8(raw, 32) and 0x01) != 0
    val adminPinSet: Boolean = (readUInt8(raw, 32) and 0x02) != 0
    val timeAdminPinSet: Boolean = (readUInt8(raw, 32) and 0x04) != 0
    private val secondsUntilSelfTest: Long = readUInt32(raw, 36)
    private val openTransactions: Long = readUInt32(raw, 40)
    private val maxOpenTransactions: Long = readUInt32(raw, 44)
    private val signatureCounter: Long = readUInt32(raw, 48)
    private val signatureLimit: Long = readUInt32(raw, 52)
    val registeredClients: Long = readUInt32(raw, 56)
    private val maxClients: Long = readUInt32(raw, 60)
    /**
     * A zero value becomes null, which toMap passes on unchanged.
     */
    private val certificateExpiresAt: Long? = readUInt64(raw, 64).takeIf { it > 0L }
    val storageUsedBytes: Long = readUInt64(raw, 72)
    /**
     * formatVersion keeps the low three bytes: 0x00010203 gives "1.2.3", and the top byte is
     * ignored.
     */
    private val hardwareVersion: String = formatVersion(readUInt32(raw, 80))
    val firmware: String = formatVersion(readUInt32(raw, 84))
    private val formFactor: String = readString(raw, 88, 6)
    private val publicKey: ByteArray
    private val secondsUntilTimeSync: Long
    val serialBytes: ByteArray
    private val bsiCertificationId: String

    init {
        // keyLen is a single byte (0 to 255): 149 ends exactly at 256 and is accepted, while 150
        // is rejected.
        val keyLen = readUInt8(raw, 106)
        // The key starts at byte 107 and must end by byte 256, where the serial begins, so its
        // length is 1 to 149.
        if (keyLen == 0 || 107 + keyLen > 256) {
            throw TseException("DEVICE_ERROR", "TSE_INFO.DAT public key length out of bounds")
        }
        publicKey = raw.copyOfRange(107, 107 + keyLen)
        secondsUntilTimeSync = readUInt32(raw, 208)
        // The serial is always bytes 256 to 287 (32 bytes), and its text form is their hex
        // (64 characters).
        serialBytes = raw.copyOfRange(256, 288)
        // The certification id takes the last 224 bytes, ending exactly at byte 512.
        bsiCertificationId = readString(raw, 288, 224)
    }

    val serial: String get() = serialBytes.toHex()
    /**
     * Any code other than 0, 1 or 2 maps to "unknown"; the raw number stays available as
     * lifecycleCode.
     */
    val lifecycle: String
        get() = when (lifecycleCode) {
            0 -> "factory"
            1 -> "initialized"
            2 -> "disabled"
            else -> "unknown"
        }

    /**
     * This is true only when the SHA-256 digest of the public key equals the 32 serial bytes.
     */
    fun serialMatchesPublicKey(): Boolean = MessageDigest.getInstance("SHA-256").digest(publicKey).contentEquals(serialBytes)

    fun toMap(): Map<String, Any?> {
        // Example: limit 1000 and counter 250 give 750; the map shows null when the limit is 0 or
        // the counter exceeds it.
        val remainingSignatures = signatureLimit - signatureCounter
        return mapOf(
            "serial" to serial,
            "lifecycle" to lifecycle,
            "publicKey" to publicKey.toBase64(),
            "signatureAlgorithm" to "ecdsa-plain-SHA384",
            "timeFormat" to "unixTime",
            "certificateExpiresAt" to certificateExpiresAt?.toDouble(),
            "signatureCounter" to signatureCounter.toDouble(),
            "signaturesRemaining" to if (signatureLimit > 0 && remainingSignatures >= 0) remainingSignatures.toDouble() else null,
            "storageUsedBytes" to storageUsedBytes.toDouble(),
            "storageCapacityBytes" to if (storageCapacityBytes > 0) storageCapacityBytes.toDouble() else null,
            "selfTestPassed" to selfTestPassed,
            "secondsUntilSelfTest" to secondsUntilSelfTest.toDouble(),
            "timeSet" to timeSet,
            "openTransactions" to openTransactions.toDouble(),
            "registeredClients" to registeredClients.toDouble(),
            "maxClients" to maxClients.toDouble(),
            "maxOpenTransactions" to maxOpenTransactions.toDouble(),
            "firmware" to firmware,
            "hardwareVersion" to hardwareVersion,
            "customizationId" to customizationId,
            "bsiCertificationId" to bsiCertificationId.ifEmpty { null },
            "formFactor" to formFactor.ifEmpty { null },
            "transactionInProgress" to transactionInProgress,
            "secondsUntilTimeSync" to secondsUntilTimeSync.toDouble(),
            "credentialsChanged" to mapOf(
                "puk" to pukSet,
                "adminPin" to adminPinSet,
                "timeAdminPin" to timeAdminPinSet,
            ),
        )
    }

    companion object {
        /**
         * Only the first 4 bytes are compared, as ASCII; arrays shorter than 4 return false
         * instead of throwing.
         */
        fun isHeader(header: ByteArray): Boolean =
            header.size >= 4 && String(header, 0, 4, Charsets.US_ASCII) == "PTDE"

        // Parses a full 512-byte TSE_INFO.DAT block.
        fun parse(block: ByteArray): TseInfo {
            // Checking the size first guarantees that every fixed offset read by the constructor,
            // up to byte 511, lies inside the block.
            if (block.size != 512 || !isHeader(block)) {
                throw TseException("NOT_FOUND", "TSE_INFO.DAT does not start with PTDE")
            }
            return TseInfo(block.copyOf())
        }

        private fun formatVersion(value: Long): String = "${(value shr 16) and 0xFF}.${(value shr 8) and 0xFF}.${value and 0xFF}"
    }
}

// The byte readers TseInfo uses are ByteUtils'.
private fun readUInt8(b: ByteArray, offset: Int) = ByteUtils.INSTANCE.readUInt8(b, offset)
private fun readUInt32(b: ByteArray, offset: Int) = ByteUtils.INSTANCE.readUInt32(b, offset)
private fun readUInt64(b: ByteArray, offset: Int) = ByteUtils.INSTANCE.readUInt64(b, offset)
private fun readString(b: ByteArray, offset: Int, length: Int) = ByteUtils.INSTANCE.readCString(b, offset, length)
private fun ByteArray.toHex() = ByteUtils.INSTANCE.toHex(this)
private fun ByteArray.toBase64() = ByteUtils.INSTANCE.toBase64(this)
