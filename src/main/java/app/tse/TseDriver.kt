package app.tse

import java.io.IOException

/**
 * Single-command transport for the TSE over a mailbox block at offset 0 of
 * [comm].
 *
 * Each [send] waits for the mailbox to report idle (answering token-refresh
 * requests on the way), writes the framed command and polls until an idle
 * block with a changed counter arrives. The first command may wait up to two
 * minutes for an idle mailbox, every later one 20 seconds.
 *
 * A stuck mailbox, a timeout or an I/O failure latches a fault (see
 * [hasFault]); every later [send] then fails fast.
 */
internal class TseDriver(
    private val comm: BlockFile,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val log: (String) -> Unit = {},
    private val pollDelayMs: Long = 150L
) {
    companion object {
        private const val FIRST_IDLE_WAIT_MS = 120_000L
        private const val COMMAND_IDLE_WAIT_MS = 20_000L
    }

    /**
     * Reason of the latched transport fault. Once set it is never cleared, and
     * every later [send] fails fast instead of touching the mailbox.
     */
    private var fault: String? = null

    // Set once the first command has been written; later idle waits are shorter.
    private var firstCommandSent = false

    /**
     * Polls the mailbox until it reports idle, answering token-refresh
     * requests on the way, and returns the idle block - the baseline [send]
     * compares the reply counter against. Latches "busy" and throws when
     * [timeoutMs] runs out, so nothing is written to a busy mailbox.
     */
    private fun awaitIdle(opcodeLabel: String, timeoutMs: Long): ByteArray {
        val start = clock()
        var polls = 0
        var fetches = 0
        while (true) {
            // An IOException here reaches the handler in send, which latches the "io" fault.
            val block = comm.readAt(0L, 1)
            polls++
            when (TseBlockCodec.INSTANCE.readStatus(block)) {
                // idle
                0xff -> {
                    // Logged only when the mailbox was not idle on the first read.
                    if (polls > 1) {
                        log(
                            "mailbox idle before $opcodeLabel after polls=$polls " +
                                    "fetches=$fetches ${clock() - start}ms " +
                                    "counter ${TseBlockCodec.INSTANCE.readCounter(block)}"
                        )
                    }
                    return block
                }
                // token refresh requested
                0xfd -> {
                    // Answers the refresh with a framed get-serial command; the fetches count only
                    // feeds the log.
                    comm.writeAt(0, TseBlockCodec.INSTANCE.frame(TseCommands.INSTANCE.buildGetSerial()))
                    fetches++
                }
                else -> {
                    // Any other status: keep polling until the timeout.
                }
            }
            // Checked after the status is handled, so at least one read happens even with a zero
            // timeout.
            if (clock() - start >= timeoutMs) {
                fault = "busy"
                log(
                    "mailbox NOT idle before $opcodeLabel after $polls polls, " +
                            "$fetches fetches: status 0x${ByteUtils.INSTANCE.toHex(byteArrayOf(block[4]))}, " +
                            "nothing written"
                )
                throw TseException(
                    "DEVICE_ERROR",
                    "TSE mailbox not idle before $opcodeLabel after ${timeoutMs}ms"
                )
            }
            sleep(pollDelayMs)
        }
    }

    private fun hexLabel(value: Int): String = "0x" + ByteUtils.INSTANCE.toHex(byteArrayOf(value.toByte()))

    /**
     * Sends one raw command: frames it, waits for an idle mailbox, writes the
     * frame and polls until an idle block with a counter different from the
     * one seen before the write arrives, which is parsed as the response.
     */
    fun send(command: ByteArray, timeoutMs: Long): TseResponse {
        // Empty commands are rejected before the fault check and never latch a fault.
        val firstByte = command.firstOrNull()
            ?: throw TseException("DEVICE_ERROR", "empty TSE command")
        val opcode = firstByte.toInt() and 0xff
        val opcodeLabel = hexLabel(opcode)
        val known = opcode in CommandCodes.INSTANCE.getKnownCodes()
        // Rejected opcodes throw without latching a fault, even when a fault is already latched.
        if (!known || opcode == 0x83) {
            // 0x83 is refused even when it is on the list.
            throw TseException(
                "DEVICE_ERROR", "TSE opcode $opcodeLabel is not on the driver's list"
            )
        }
        fault?.let {
            throw TseException("DEVICE_ERROR", "TSE transport must be reopened ($it)")
        }
        try {
            val block = TseBlockCodec.INSTANCE.frame(command)
            // The idle block's counter is the baseline; only a reply with a different counter
            // counts.
            val idle = TseBlockCodec.INSTANCE.readCounter(
                awaitIdle(opcodeLabel, if (firstCommandSent) COMMAND_IDLE_WAIT_MS else FIRST_IDLE_WAIT_MS)
            )
            // Timed after the idle wait, so timeoutMs bounds only the wait for the reply.
            val start = clock()
            // Set before the write, so even a failed write makes later idle waits 20 seconds.
            firstCommandSent = true
            comm.writeAt(0, block)

            var polls = 0
            var fetches = 0
            while (true) {
                val current = comm.readAt(0L, 1)
                polls++
                when (TseBlockCodec.INSTANCE.readStatus(current)) {
                    // token refresh requested
                    0xfd -> {
                        comm.writeAt(0, TseBlockCodec.INSTANCE.frame(TseCommands.INSTANCE.buildGetSerial()))
                        fetches++
                    }
                    // idle
                    0xff -> {
                        val counter = TseBlockCodec.INSTANCE.readCounter(current)
                        // An unchanged counter means the block predates this command. Other
                        // statuses fall through to the timeout check.
                        if (counter != idle) {
                            val response = TseBlockCodec.INSTANCE.parseResponse(current)
                            log(
                                "cmd $opcodeLabel counter $idle->$counter polls=$polls fetches=$fetches " +
                                        "${clock() - start}ms status=${StatusCodes.describe(response.status())} " +
                                        "payload=${response.payload().size}B"
                            )
                            return response
                        }
                    }
                }
                // With the default 150 ms delay and timeoutMs 1000, roughly seven or eight reads
                // happen before this fires.
                if (clock() - start >= timeoutMs) {
                    // No reply in time: latch the fault so later commands fail fast.
                    fault = "timeout"
                    log(
                        "cmd $opcodeLabel TIMEOUT after $polls polls, $fetches fetches, " +
                                "counter still $idle"
                    )
                    throw TseException(
                        "DEVICE_ERROR",
                        "TSE command $opcodeLabel timed out after ${timeoutMs}ms"
                    )
                }
                sleep(pollDelayMs)
            }
        } catch (e: IOException) {
            fault = "io"
            log("cmd $opcodeLabel I/O ${e.message}")
            throw TseException(
                "DETACHED", "TSE I/O failed during $opcodeLabel: ${e.message}"
            )
        }
    }

    // Stays true for this instance after any busy, timeout or io fault.
    fun hasFault(): Boolean = fault != null
}
