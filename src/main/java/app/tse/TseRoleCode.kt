/*
 * Maps each TseRole to its numeric code: admin is 1 and time admin is 2.
 */
package app.tse

enum class TseRoleCode(val code: Int) {
    ADMIN(1),
    TIME_ADMIN(2);

    companion object {
        fun from(role: TseRole): TseRoleCode = when (role) {
            TseRole.ADMIN -> ADMIN
            TseRole.TIME_ADMIN -> TIME_ADMIN
        }
    }
}
