package app.tse

/**
 * Failure of a [TseDriver] command.
 *
 * [code] is the error category: "DEVICE_ERROR", or "DETACHED" after an I/O
 * failure. [status] is an optional raw status value, null when none applies.
 */
internal class TseException(
    val code: String,
    message: String,
    private val status: Int? = null
) : Exception(message)
