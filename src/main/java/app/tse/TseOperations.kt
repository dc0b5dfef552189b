/*
 * Sets out what a TSE backend must do: open and close a target, report status and self-test
 * results, set the time, initialize, handle the PINs and PUK of roles, register clients, run
 * transactions, read the certificate and export the log. Most operations answer with a map of
 * named values. The others return nothing, a flag, a path, a text or a list.
 */
package app.tse

import java.io.File

/** The TSE operations TseModule runs, one call at a time, on its worker. */
interface TseOperations {
    fun isDriverAvailable(): Boolean

    fun getVolumePath(): String?

    fun open(target: TseTarget): Map<String, Any?>

    fun close()

    fun detach()

    fun status(): Map<String, Any?>

    fun selfTest(): Map<String, Any?>

    fun updateTime(unixSeconds: Long, timeAdminPin: String): Map<String, Any?>

    fun initialize(
        puk: String,
        adminPin: String,
        timeAdminPin: String,
        seed: String?,
        clientIds: List<String>,
    ): Map<String, Any?>

    fun login(role: TseRole, pin: String): Map<String, Any?>

    fun logout(role: TseRole)

    fun unblockPin(role: TseRole, puk: String, newPin: String): Map<String, Any?>

    fun changePuk(puk: String, newPuk: String)

    fun registerClient(clientId: String)

    fun rememberClient(clientId: String)

    fun listClients(): List<String>

    fun startTransaction(clientId: String, processType: String, processData: ByteArray): Map<String, Any?>

    fun finishTransaction(
        clientId: String,
        transactionNumber: Long,
        processType: String,
        processData: ByteArray,
    ): Map<String, Any?>

    fun listOpenTransactions(): List<Long>

    fun readCertificate(): String

    fun exportLog(afterCounter: Long?, maxEntries: Int?, outputDir: File): Map<String, Any?>
}
