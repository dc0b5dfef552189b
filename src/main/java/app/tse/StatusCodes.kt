package app.tse

/**
 * The 16-bit status word that ends every TSE response.
 *
 * - 0x0000: success.
 * - 0x63C0 + n: a PIN or PUK was refused and n tries (0-15) are left; at 0 it is blocked.
 * - 0x10xx: refusals of the stick:
 *   0x1007 end of list (no further record, client or transaction),
 *   0x100D the role needed for the command is not logged in,
 *   0x100F the command is not allowed in the stick's lifecycle state,
 *   0x1011 the client id is not registered,
 *   0x1012 no open transaction has that number,
 *   0x1050 the factory PUK must be changed first,
 *   0x1051 the factory PIN must be changed first,
 *   0x1052 the PIN is blocked,
 *   0x1053 the PUK is blocked,
 *   0x1054 a self test is due,
 *   0x1055 the time is not set.
 * Any other word is a device error.
 */
internal object StatusCodes {
    private const val TRIES_LEFT = 0x63C0

    private val NAMES = mapOf(
        0x0000 to "OK",
        0x1007 to "END_OF_LIST",
        0x100D to "NOT_AUTHORIZED",
        0x100F to "WRONG_STATE",
        0x1011 to "CLIENT_NOT_REGISTERED",
        0x1012 to "UNKNOWN_TRANSACTION",
        0x1050 to "PUK_CHANGE_REQUIRED",
        0x1051 to "PIN_CHANGE_REQUIRED",
        0x1052 to "PIN_BLOCKED",
        0x1053 to "PUK_BLOCKED",
        0x1054 to "SELF_TEST_REQUIRED",
        0x1055 to "TIME_NOT_SET",
    )

    /** Tries left of a refused PIN or PUK; null for any other status. */
    fun triesLeft(status: Int): Int? = if (status and 0xFFF0 == TRIES_LEFT) status and 0x0F else null

    /** A refused credential with tries left: the caller may try again. */
    fun isRetryable(status: Int): Boolean = (triesLeft(status) ?: 0) > 0

    fun describe(status: Int): String {
        val name = triesLeft(status)?.let { "WRONG_CREDENTIAL, $it tries left" } ?: NAMES[status] ?: "UNKNOWN"
        return "0x%04X (%s)".format(status, name)
    }

    /** The module's error code for a failed status. */
    fun errorCode(status: Int): String = when {
        triesLeft(status) != null -> "AUTH_FAILED"
        status == 0x1007 -> "NOT_FOUND"
        status == 0x100D || status in 0x1050..0x1053 -> "AUTH_FAILED"
        status == 0x1011 -> "CLIENT_NOT_REGISTERED"
        status == 0x1012 -> "UNKNOWN_TRANSACTION"
        else -> "DEVICE_ERROR"
    }

    fun failure(label: String, status: Int): TseException =
        TseException(errorCode(status), "TSE $label failed: ${describe(status)}", status)
}
