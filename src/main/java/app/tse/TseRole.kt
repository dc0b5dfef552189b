/*
 * Maps a role string to TseRole; any unmatched string throws a DEVICE_ERROR TseException.
 */
package app.tse

enum class TseRole(val value: String) {
    ADMIN("admin"),
    TIME_ADMIN("time_admin");

    companion object {
        fun from(value: String): TseRole = entries.firstOrNull { it.value == value }
            ?: throw TseException("DEVICE_ERROR", "Unknown TSE role")
    }
}
