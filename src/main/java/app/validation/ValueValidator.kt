package app.validation

import android.util.Log

/** What a failing step does. */
enum class VerificationMode {
    /** Throws an IllegalStateException. */
    STRICT,

    /** Logs the failure and goes on with the value unchanged. */
    LOG,
}

object VerificationModes {
    fun defaultMode(): VerificationMode = VerificationMode.LOG
}

interface Logger {
    fun log(tag: String, message: String)
}

object DefaultLogger : Logger {
    override fun log(tag: String, message: String) {
        Log.w(tag, message)
    }
}

/**
 * One link of a validation chain. Each [reconfigure] step runs its block on the value: false or
 * null fails the step, true keeps the value, and any other result becomes the value of the next
 * link, which carries the step's tag.
 */
class ValueValidator(
    private val value: Any,
    private val tag: String,
    private val verificationMode: VerificationMode,
    private val logger: Logger,
) : Validation() {
    override fun getValue(): Any = value

    override fun reconfigure(tag: String, block: Any?.() -> Any?): Validation {
        val result = value.block()
        if (result == null || result == false) {
            val message = withValue(value, "$tag failed")
            if (verificationMode == VerificationMode.STRICT) throw IllegalStateException(message)
            logger.log(this.tag, message)
            return ValueValidator(value, tag, verificationMode, logger)
        }
        return ValueValidator(if (result == true) value else result, tag, verificationMode, logger)
    }
}
