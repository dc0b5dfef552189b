package app.validation

/**
 * Base for chained checks on a value, created with a tag, a verification mode
 * and a logger.
 */
abstract class Validation {
    abstract fun getValue(): Any?
    abstract fun reconfigure(tag: String, block: Any?.() -> Any?): Validation
    
    protected fun <T : Any> withValue(value: T, message: String): String {
        // withValue(5, "low") returns "low value: 5".
        return "$message value: $value"
    }
    
    companion object {
        /**
         * Any non-null value can start a chain; omitted mode and logger use the defaults.
         */
        fun <T : Any> T.create(
            tag: String,
            verificationMode: VerificationMode = VerificationModes.defaultMode(),
            logger: Logger = DefaultLogger
        ): Validation {
            return ValueValidator(this, tag, verificationMode, logger)
        }
    }
}
