/*
 * Drives a TSE stick through files on its mounted volume: commands and answers travel through a
 * TseDriver over TSE_COMM.DAT, status comes from the first block of TSE_INFO.DAT, and log data is
 * read from and written to numbered TAR store files in 512-byte blocks. Most public operations
 * first call requireSession, then send one or more commands through sendCommand and turn the
 * answer into a map or a TseException. The session, detached flag and volume path are shared
 * state: open sets them, detach, close and I/O or transport failures clear the session. The
 * detached flag picks whether a later call fails with DETACHED or NOT_OPEN. open must succeed
 * before any other operation.
 */
package app.tse

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * TseClient for a TSE stick reached through the files of its mounted volume:
 * commands go through TSE_COMM.DAT, the store is read and written through
 * the TAR files.
 */
class TseClient(
    private val volumeFinder: AuthorizationStatus,
    private val clientMemory: SettingsStore,
    private val driverAvailable: () -> Boolean,
    private val volumeAt: (String) -> BlockStorageProvider = { FileBlockStorage(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val logger: (String) -> Unit = {},
    private val blocksPerFile: Long = 2097152L,
) : TseOperations {
    /** One open stick: the block files plus the I/O transport. */
    private class Session(
        val volume: BlockStorageProvider,
        val info: BlockFile,
        val transport: TseDriver,
        val serial: String,
    ) {
        /**
         * Store files opened so far in this session, keyed by file name, so each TAR file is
         * opened at most once while the session lasts.
         */
        val openFiles = mutableMapOf<String, BlockFile>()
    }

    // Set only after open succeeds and left unchanged by close and detach, so getVolumePath still
    // reports the last opened volume afterwards.
    @Volatile
    private var volumePath: String? = null
    // Null whenever no stick is usable; every operation reaches the stick only through
    // requireSession, which fails when this is null.
    private var session: Session? = null
    // True after a detach or an I/O failure, so requireSession reports DETACHED instead of
    // NOT_OPEN; open and close reset it.
    private var detached = false

    override fun isDriverAvailable(): Boolean = driverAvailable()

    override fun getVolumePath(): String? = volumePath

    // Drops the session without sending anything; the cached store files go with it, and the next
    // call reports NOT_OPEN.
    override fun close() {
        session = null
        detached = false
    }

    // Checks run in order: driver, file-access state, then the volume. Returns the parsed info map
    // only after the new session is stored.
    override fun open(target: TseTarget): Map<String, Any?> {
        if (!isDriverAvailable()) {
            throw TseException("SDK_MISSING", "TSE driver unavailable (libtsefile missing or Android < 11)")
        }
        when (volumeFinder.accessState) {
            AccessState.MISSING -> {
                throw TseException("PERMISSION_REQUIRED", "All files access is not granted")
            }
            AccessState.RESTART_REQUIRED -> {
                throw TseException("PERMISSION_REQUIRED", "All files access granted; restart the app to apply it")
            }
            AccessState.GRANTED -> {}
        }
        // The old session is dropped before the lookup, so a failed open leaves no usable session
        // behind.
        session = null
        val volumePath = when (target) {
            is TseTarget.Volume -> target.path
            is TseTarget.Usb -> volumeFinder.volumePaths.firstOrNull() ?:
                throw TseException("NOT_FOUND", "No TSE volume under /mnt/media_rw")
        }
        val volume = volumeAt(volumePath)
        // Both files must exist before either is opened, so a volume missing one of them fails
        // without touching the other.
        if (!volume.exists("TSE_INFO.DAT") || !volume.exists("TSE_COMM.DAT")) {
            throw TseException("NOT_FOUND", "No TSE files in the volume")
        }
        val infoFile = volume.open("TSE_INFO.DAT")
        // Reads one block at offset 0; an IOException here goes through runIo and marks the client
        // detached.
        val info = TseInfo.parse(runIo { infoFile.readAt(0L, 1) })
        val commFile = volume.open("TSE_COMM.DAT")
        // A mismatch is logged only; open still succeeds with the reported serial.
        if (!info.serialMatchesPublicKey()) {
            logger("open: serial is not SHA-256(public key) — reported as read")
        }
        session = Session(volume, infoFile, TseDriver(commFile, clock, sleep, logger), info.serial)
        this.volumePath = volumePath
        detached = false
        logger(
            "open: ${info.customizationId} fw ${info.firmware} state ${info.lifecycle} " +
                "serial ${info.serial.take(8)}…",
        )
        return info.toMap()
    }

    // Unlike close, leaves detached set, so later calls fail with DETACHED.
    override fun detach() {
        session = null
        detached = true
    }

    // Returns Nothing: it always throws, after clearing the session so later calls fail in
    // requireSession.
    private fun markDetached(s: String): Nothing {
        session = null
        detached = true
        throw TseException("DETACHED", "TSE I/O failed: $s")
    }

    // Turns any IOException from block into a DETACHED TseException, with the session dropped;
    // other exceptions pass through unchanged.
    private fun <T> runIo(block: () -> T): T {
        try {
            return block()
        } catch (e: IOException) {
            markDetached(e.message ?: "I/O error")
        }
    }

    // Three outcomes: success gives ok=true; a retryable refusal gives ok=false with the tries
    // left from the status; any other status throws.
    override fun login(role: TseRole, pin: String): Map<String, Any?> {
        val c = requireSession()
        val m = sendCommand(c, TseCommands.INSTANCE.buildVerifyPin(TseRoleCode.from(role), pin))
        if (m.isSuccess) return mapOf("ok" to true, "retriesLeft" to null)
        // The status is read once per check; a non-retryable status throws, so only retryable
        // refusals reach the ok=false map.
        if (!StatusCodes.isRetryable(m.status())) throw StatusCodes.failure("login", m.status())
        return mapOf("ok" to false, "retriesLeft" to StatusCodes.triesLeft(m.status()))
    }

    override fun logout(role: TseRole) {
        val c = requireSession()
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildLogout(TseRoleCode.from(role))), "logout")
    }

    override fun unblockPin(role: TseRole, puk: String, newPin: String): Map<String, Any?> {
        val c = requireSession()
        // Only the new PIN is checked here (five digits); the PUK is passed to the stick as given.
        requireDigits(newPin, 5, "new PIN")
        val m = sendCommand(c, TseCommands.INSTANCE.buildUnblockPin(TseRoleCode.from(role), puk, newPin))
        if (m.isSuccess) return mapOf("ok" to true, "retriesLeft" to null)
        if (!StatusCodes.isRetryable(m.status())) throw StatusCodes.failure("unblock", m.status())
        return mapOf("ok" to false, "retriesLeft" to StatusCodes.triesLeft(m.status()))
    }

    override fun status(): Map<String, Any?> = readStatus().toMap()

    // The new PUK must be six digits; a refused old PUK surfaces as AUTH_FAILED with its tries
    // left via requireSetupStep.
    override fun changePuk(puk: String, newPuk: String) {
        val c = requireSession()
        requireDigits(newPuk, 6, "new PUK")
        requireSetupStep(sendCommand(c, TseCommands.INSTANCE.buildChangePuk(puk, newPuk)), "change_puk", "the PUK")
    }

    override fun updateTime(unixSeconds: Long, timeAdminPin: String): Map<String, Any?> {
        val c = requireSession()
        // Zero and negative values are rejected before any login is attempted.
        if (unixSeconds <= 0) {
            throw TseException("DEVICE_ERROR", "TSE time must be positive UNIX seconds")
        }
        // The TimeAdmin login must succeed before the time command is sent; the fresh status is
        // returned afterwards.
        loginAs(c, TseRoleCode.TIME_ADMIN, timeAdminPin)
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildSetTime(unixSeconds)), "update time")
        return status()
    }

    // Fetches the certificate in chunks, each asked for at the byte offset collected so far, for
    // at most 256 rounds.
    override fun readCertificate(): String {
        val c = requireSession()
        val stream = ByteArrayOutputStream()
        for (i in 0 until 256) {
            val m = sendCommand(c, TseCommands.INSTANCE.buildReadCertificate(stream.size()))
            // A 0x1007 answer ends the loop without an error, keeping what was gathered.
            if (m.status() == 0x1007) break
            requireOk(m, "read certificate")
            val bs = m.payload()
            if (bs.size < 2) break
            // Each chunk is a two-byte length followed by that many bytes; e.g. a payload of 100
            // bytes with length 90 adds bytes 2 to 91, while length 99 would need 101 bytes and
            // throws.
            val len = ByteUtils.INSTANCE.readUInt16(bs, 0)
            // A payload shorter than the prefix or a zero length also ends the loop quietly.
            if (len == 0) break
            if (len + 2 > bs.size) {
                throw TseException("DEVICE_ERROR", "TSE certificate chunk longer than its block")
            }
            stream.write(bs, 2, len)
        }
        return stream.toByteArray().toString(Charsets.UTF_8)
    }

    override fun rememberClient(clientId: String) {
        val c = requireSession()
        // The encoded value is not kept; the call runs before anything is stored.
        TseCommands.INSTANCE.encodeClientId(clientId)
        // The id is stored only when nothing is remembered yet for this serial.
        if (clientMemory.getList(c.serial).isEmpty()) clientMemory.put(c.serial, clientId)
    }

    /**
     * One-shot setup: replaces the factory credentials, registers the clients,
     * runs the self test and initializes the stick.
     */
    override fun initialize(
        puk: String,
        adminPin: String,
        timeAdminPin: String,
        seed: String?,
        clientIds: List<String>,
    ): Map<String, Any?> {
        // Only lifecycle 0 proceeds. Then the input is checked, factory credentials are derived
        // when any credential is unset, and a probe guards the PUK change. Next the PUK, Admin and
        // TimeAdmin credentials are replaced, clients are registered, and self test, CTSS, export
        // option and initialize run in that order.
        val c = requireSession()
        val status = readStatus()
        when (status.lifecycleCode) {
            0 -> {}
            1 -> {
                throw TseException("ALREADY_INITIALIZED", "TSE is already initialized")
            }
            2 -> {
                throw TseException("DEVICE_ERROR", "TSE is decommissioned")
            }
            else -> {
                throw TseException("DEVICE_ERROR", "TSE initialization state unknown")
            }
        }
        // Duplicate client ids are sent once; every id is encoded up front so a bad one fails
        // before any command reaches the stick.
        val desiredClients = clientIds.distinct()
        desiredClients.forEach { TseCommands.INSTANCE.encodeClientId(it) }
        requireDigits(puk, 6, "PUK")
        requireDigits(adminPin, 5, "Admin PIN")
        requireDigits(timeAdminPin, 5, "TimeAdmin PIN")
        // The initial credentials come from the seed and the stick's serial bytes, and only when
        // at least one credential is still unset; otherwise initialCredentials stays null.
        val needsInitialCredentials =
            !status.pukSet || !status.adminPinSet || !status.timeAdminPinSet
        val initialCredentials =
            if (needsInitialCredentials) CredentialDeriver.INSTANCE.deriveCredentials(seed, status.serialBytes) else null
        if (initialCredentials != null) {
            // The pre-setup self test uses the first wanted client, falling back to a fixed id
            // when none was given.
            val selfTestClientId = desiredClients.firstOrNull() ?: "EXAMPLE-SETUP"
            val m = sendCommand(
                c,
                TseCommands.INSTANCE.buildSelfTest(selfTestClientId),
                timeoutMs = 90_000,
            )
            // Besides success, only 0x1011 is let through here; any other status throws before a
            // credential is touched.
            if (!m.isSuccess && m.status() != 0x1011) {
                throw TseException(
                    StatusCodes.errorCode(m.status()),
                    "Swissbit setup step 'pre_self_test' answered ${StatusCodes.describe(m.status())}",
                    m.status(),
                )
            }
            logger("setup: self test before the setup answered ${StatusCodes.describe(m.status())}")
        }

        var timeAdminBaseProven = false
        // The probe runs only when both the PUK and the TimeAdmin PIN are still unset, so a wrong
        // seed is caught by a refused TimeAdmin PIN before the PUK change.
        if (initialCredentials != null && !status.pukSet && !status.timeAdminPinSet) {
            val m = sendCommand(
                c,
                TseCommands.INSTANCE.buildVerifyPin(TseRoleCode.TIME_ADMIN, initialCredentials.timeAdminPin),
            )
            when {
                m.isSuccess -> {
                    logger("setup: probe accepted — the credential seed is this stick's")
                    timeAdminBaseProven = true
                }
                // A refusal that reports tries left means the derived PIN is wrong; setup stops so
                // the PUK change is never tried.
                StatusCodes.triesLeft(m.status()) != null -> {
                    throw TseException(
                        "AUTH_FAILED",
                        "Swissbit setup step 'probe_factory_credentials' refused the factory TimeAdmin PIN, " +
                            "${StatusCodes.triesLeft(m.status())} tries left; the PUK was not sent",
                        m.status(),
                    )
                }
                // These statuses leave timeAdminBaseProven false, so the TimeAdmin PIN is verified
                // again later before it is changed.
                m.status() in TOLERABLE_PROBE_CODES -> {
                    logger(
                        "setup: probe not answered before the PUK change " +
                            "(${StatusCodes.describe(m.status())})",
                    )
                }
                else -> {
                    throw TseException(
                        StatusCodes.errorCode(m.status()),
                        "Swissbit setup step 'probe_factory_credentials' answered " +
                            "${StatusCodes.describe(m.status())}; the PUK was not sent",
                        m.status(),
                    )
                }
            }
        }

        // The !! holds: an unset PUK makes needsInitialCredentials true, so initialCredentials is
        // not null here; the same reasoning covers the later !! uses.
        if (!status.pukSet) {
            logger("setup: change PUK (0x23)")
            requireSetupStep(
                sendCommand(c, TseCommands.INSTANCE.buildChangePuk(initialCredentials!!.puk, puk)),
                "change_puk",
                "the factory PUK",
            )
        }
        val adminBasePin: String
        // With an Admin PIN already set, the given adminPin must log in; otherwise the factory
        // Admin PIN is verified and then changed to adminPin.
        if (status.adminPinSet) {
            adminBasePin = adminPin
            loginAs(c, TseRoleCode.ADMIN, adminPin)
        } else {
            adminBasePin = initialCredentials!!.adminPin
            requireSetupStep(
                sendCommand(c, TseCommands.INSTANCE.buildVerifyPin(TseRoleCode.ADMIN, adminBasePin)),
                "login_admin_factory",
                "the factory Admin PIN",
            )
            requireSetupStep(
                sendCommand(
                    c,
                    TseCommands.INSTANCE.buildChangePin(TseRoleCode.ADMIN, adminBasePin, adminPin),
                ),
                "change_admin_pin",
                "the factory Admin PIN",
            )
        }
        if (!status.timeAdminPinSet) {
            val timeAdminBasePin = initialCredentials!!.timeAdminPin
            // A successful probe already logged in as TimeAdmin with this PIN, so the verify is
            // skipped.
            if (!timeAdminBaseProven) {
                requireSetupStep(
                    sendCommand(
                        c,
                        TseCommands.INSTANCE.buildVerifyPin(TseRoleCode.TIME_ADMIN, timeAdminBasePin),
                    ),
                    "login_time_admin_factory",
                    "the factory TimeAdmin PIN",
                )
            }
            requireSetupStep(
                sendCommand(
                    c,
                    TseCommands.INSTANCE.buildChangePin(TseRoleCode.TIME_ADMIN, timeAdminBasePin, timeAdminPin),
                ),
                "change_time_admin_pin",
                "the factory TimeAdmin PIN",
            )
        }
        // With no ids given and none registered, setup stops here, after the credential changes,
        // so a second call can skip them.
        if (desiredClients.isEmpty() && status.registeredClients == 0L) {
            throw TseException(
                "CLIENT_NOT_REGISTERED",
                "Register the clients (Admin is logged in), then initialize again",
            )
        }
        // Each id is registered and remembered in order; the first failure throws and leaves later
        // ids unregistered.
        for (clientId in desiredClients) {
            val m = sendCommand(c, TseCommands.INSTANCE.buildRegisterClient(clientId))
            requireOk(m, "register client")
            clientMemory.put(c.serial, clientId)
        }

        // Without given ids, the self-test client comes from memory or the stick's client list.
        val selfTestClientId = desiredClients.firstOrNull() ?: this.selfTestClientId(c)

        requireOk(
            sendCommand(
                c,
                TseCommands.INSTANCE.buildSelfTest(selfTestClientId),
                timeoutMs = 90_000,
            ),
            "setup self test",
        )
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildEnableCtss()), "enable CTSS")
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildEnableExportIfCspTestFails()), "enable export if the CSP test fails")
        logger("setup: sending 0x70 initialize (irreversible)")
        // Initialize gets a 120-second timeout instead of the default 20 seconds.
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildInitialize(), timeoutMs = 120_000), "initialize")

        val afterStatus = this.status()
        // Any failure reading the certificate yields null instead of failing the completed setup.
        val certificate = runCatching { readCertificate() }.getOrNull()
        return afterStatus + mapOf("certificate" to certificate)
    }

    // Order of lookup: the first remembered client for this serial, then the first client the
    // stick lists. Listing errors other than DETACHED are ignored, leading to
    // CLIENT_NOT_REGISTERED.
    private fun selfTestClientId(c: Session): String {
        clientMemory.getList(c.serial).firstOrNull()?.let { return it }
        try {
            listClients().firstOrNull()?.let { return it }
        } catch (e: TseException) {
            if (e.code == "DETACHED") throw e
        }
        throw TseException(
            "CLIENT_NOT_REGISTERED",
            "No registered client id known for the self test",
        )
    }

    // Pages through the list by passing the count read so far, for at most 40 pages; a page with
    // fewer than 16 entries is the last.
    override fun listClients(): List<String> {
        val c = requireSession()
        val out = mutableListOf<String>()
        for (chunk in 0 until 40) {
            val m = sendCommand(c, TseCommands.INSTANCE.buildListClients(out.size))
            if (m.status() == 0x1007) break
            requireOk(m, "list clients")
            val clients = parseClientList(m.payload())
            out.addAll(clients)
            if (clients.size < 16) break
        }
        // Puts the clients in reverse order, so the first listed client is put last.
        out.reversed().forEach { clientMemory.put(c.serial, it) }
        return out
    }

    override fun registerClient(clientId: String) {
        val c = requireSession()
        requireOk(sendCommand(c, TseCommands.INSTANCE.buildRegisterClient(clientId)), "register client")
        clientMemory.put(c.serial, clientId)
    }

    // The client comes from selfTestClientId, so it fails with CLIENT_NOT_REGISTERED when none is
    // known.
    override fun selfTest(): Map<String, Any?> {
        val c = requireSession()
        val clientId = selfTestClientId(c)
        val m = sendCommand(c, TseCommands.INSTANCE.buildSelfTest(clientId), timeoutMs = 90_000)
        // A 0x1011 answer updates the memory for this client before requireOk decides whether the
        // call throws.
        if (m.status() == 0x1011) clientMemory.update(c.serial, clientId)
        requireOk(m, "self test")
        return status()
    }

    // First asks with an empty client id; only when that is refused on the first page does it ask
    // once per remembered client.
    override fun listOpenTransactions(): List<Long> {
        val c = requireSession()
        listStartedTransactions(c, "")?.let { return it }
        logger("open transactions: empty client id refused, asking each known client")
        val all = mutableListOf<Long>()
        for (clientId in clientMemory.getList(c.serial)) {
            all.addAll(listStartedTransactions(c, clientId) ?: emptyList())
        }
        // Numbers reported for several clients appear once, in ascending order.
        return all.distinct().sorted()
    }

    /** Started transactions of one client; null when an empty client id is refused. */
    private fun listStartedTransactions(c: Session, clientId: String): List<Long>? {
        // Each page holds a count byte and then that many eight-byte numbers, at most 62; the next
        // page is asked for at the count collected so far.
        val out = mutableListOf<Long>()
        for (page in 0 until 40) {
            val m = sendCommand(c, TseCommands.INSTANCE.buildListStartedTransactions(out.size, clientId))
            if (!m.isSuccess) {
                // Only a refusal on the first page with an empty id gives null; a 0x1007 answer
                // ends paging, and any other refusal throws.
                if (page == 0 && clientId.isEmpty()) return null
                if (m.status() != 0x1007) throw StatusCodes.failure("list started transactions", m.status())
                break
            }
            val bs = m.payload()
            if (bs.isEmpty()) return out
            val n = ByteUtils.INSTANCE.readUInt8(bs, 0)
            // E.g. n = 62 needs 62 * 8 + 1 = 497 bytes; a larger count, or a payload shorter than
            // the count requires, throws.
            if (n > 62 || n * 8 + 1 > bs.size) {
                throw TseException("DEVICE_ERROR", "TSE started-transaction page does not fit $n numbers")
            }
            for (i in 0 until n) {
                out.add(ByteUtils.INSTANCE.readUInt64(bs, i * 8 + 1))
            }
            // Only a full page of 62 numbers asks for another page.
            if (n < 62) break
        }
        return out
    }

    // Copies the ustar archive held in the store into a new tar file in outputDir, hashing every
    // written byte with SHA-256. Log entries are filtered by afterCounter and limited by
    // maxEntries; files without a counter are always copied.
    override fun exportLog(
        afterCounter: Long?,
        maxEntries: Int?,
        outputDir: File,
    ): Map<String, Any?> {
        val c = requireSession()
        val used = readStatus().storageUsedBytes
        // Rounds up to whole blocks; e.g. 1000 bytes used gives (1000 + 511) / 512 = 2 blocks to
        // scan.
        val blocksTotal = (used + 511) / 512
        val name = "tse-${c.serial.take(16)}-${clock()}.tar"
        val outFile = File(outputDir, name)
        val digest = MessageDigest.getInstance("SHA-256")
        var byteLength = 0L
        var entryCount = 0
        var firstCounter: Long? = null
        var lastCounter: Long? = null
        // False only when maxEntries cut the export short.
        var complete = true

        // Opened before use so writeAndHash can share it; use closes it even when a read throws,
        // leaving a partial file.
        val out = FileOutputStream(outFile)

        fun writeAndHash(bytes: ByteArray) {
            out.write(bytes)
            digest.update(bytes)
            byteLength += bytes.size
        }

        out.use { _ ->
            var block = 0L
            var zeroRun = 0
            while (block < blocksTotal) {
                val headerBlock = readBlocks(c, block, 1)
                block += 1
                // An all-zero block counts toward the end mark; two in a row end the scan, and a
                // single one is skipped.
                if (headerBlock.all { it == 0.toByte() }) {
                    if (++zeroRun == 2) {
                        break
                    }
                    continue
                }
                zeroRun = 0
                val header = UstarHeader.parse(headerBlock)
                    ?: throw TseException(
                        "DEVICE_ERROR",
                        "TSE export is not a ustar archive at block ${block - 1}",
                    )
                // E.g. a 700-byte file takes (700 + 511) / 512 = 2 data blocks after its header.
                val dataBlocks = (header.size + 511) / 512
                val counter = header.counter
                // Only files carrying a signature counter are log entries.
                val isEntry = counter != null
                // An entry whose counter is at or below afterCounter is skipped, but its blocks
                // are still stepped over below.
                val inRange =
                    !(isEntry && afterCounter != null && counter!! <= afterCounter)
                // Stop once maxEntries log entries are written.
                if (inRange && isEntry && maxEntries != null && entryCount >= maxEntries) {
                    // Reached only when another in-range entry is found after maxEntries were
                    // written; running off the scanned area keeps complete true.
                    complete = false
                    break
                }
                if (inRange) {
                    writeAndHash(headerBlock)
                    var copied = 0L
                    while (copied < dataBlocks) {
                        // Data is copied in reads of at most 240 blocks each.
                        val count = minOf(dataBlocks - copied, 240L).toInt()
                        writeAndHash(readBlocks(c, block + copied, count))
                        copied += count
                    }
                    if (isEntry) {
                        entryCount++
                        firstCounter = minOf(firstCounter ?: counter!!, counter!!)
                        lastCounter = maxOf(lastCounter ?: counter, counter)
                    }
                }
                // The header block was already counted; this moves past the data whether or not it
                // was copied.
                block += dataBlocks
            }
            // Appends two zero blocks so the output ends like a finished tar archive; they are
            // hashed and counted too.
            writeAndHash(ByteArray(1024))
        }

        // With no entry written, both counters in the result fall back to afterCounter, or 0 when
        // it is null.
        val fromCounter = afterCounter ?: 0L
        logger("export: $entryCount log entries, ${byteLength}B, complete=$complete")
        return mapOf(
            "uri" to "file://${outFile.absolutePath}",
            "byteLength" to byteLength.toDouble(),
            "sha256" to ByteUtils.INSTANCE.toHex(digest.digest()),
            "firstSignatureCounter" to (firstCounter ?: fromCounter).toDouble(),
            "lastSignatureCounter" to (lastCounter ?: fromCounter).toDouble(),
            "complete" to complete,
        )
    }

    override fun startTransaction(
        clientId: String,
        processType: String,
        processData: ByteArray,
    ): Map<String, Any?> = runTransaction(TransactionEvent.START, clientId, 0, processType, processData)

    // Negative numbers are rejected before any command is sent; START always sends transaction
    // number 0.
    override fun finishTransaction(
        clientId: String,
        transactionNumber: Long,
        processType: String,
        processData: ByteArray,
    ): Map<String, Any?> {
        if (transactionNumber < 0) {
            throw TseException("UNKNOWN_TRANSACTION", "TSE transaction number must not be negative")
        }
        return runTransaction(TransactionEvent.FINISH, clientId, transactionNumber, processType, processData)
    }

    /**
     * Opens the transaction, writes the process data into the store at the
     * offset the stick answered and reads the signature on close.
     */
    private fun runTransaction(
        type: TransactionEvent,
        clientId: String,
        txnNumber: Long,
        processType: String,
        processData: ByteArray,
    ): Map<String, Any?> {
        // Three steps: the open command announces the data size and process type, the data is
        // written at the block offset the stick returns, and the close command returns the
        // signature data.
        val c = requireSession()
        val processTypeBytes = processType.toByteArray(Charsets.UTF_8)
        val r1 = requireOk(
            sendCommand(
                c,
                TseCommands.INSTANCE.buildTransactionEvent(
                    type, clientId, txnNumber, processData.size, processTypeBytes,
                ),
            ),
            "open transaction",
        )
        // The first eight payload bytes carry the block offset; a shorter answer throws before
        // anything is written.
        if (r1.payload().size < 8) {
            throw TseException("DEVICE_ERROR", "TSE answered 0x90 without a block offset")
        }
        val offset = ByteUtils.INSTANCE.readUInt64(r1.payload(), 0)
        writeBlocks(c, offset, processData)
        val r2 = requireOk(sendCommand(c, TseCommands.INSTANCE.buildCloseTransaction()), "close transaction")
        // The client is remembered only after the close succeeded.
        clientMemory.put(c.serial, clientId)
        return parseSignature(r2.payload())
    }

    // ---- Status parse ------------------------------------------------

    private fun readStatus(): TseInfo {
        // Reads block 0 of the cached info file anew on every call, so status follows the stick's
        // current state.
        val c = requireSession()
        return TseInfo.parse(runIo { c.info.readAt(0L, 1) })
    }

    // ---- Framing -----------------------------------------------------

    private fun parseClientList(bs: ByteArray): List<String> {
        // Each page holds a count byte and up to 16 entries of 31 bytes; 16 entries need 31 * 16 +
        // 1 = 497 bytes.
        if (bs.isEmpty()) return emptyList()
        val n = ByteUtils.INSTANCE.readUInt8(bs, 0)
        if (n == 0) return emptyList()
        if (n > 16 || 31L * n + 1 > bs.size) {
            throw TseException("DEVICE_ERROR", "TSE client list page does not fit $n entries of 31 bytes")
        }
        return List(n) { i ->
            ByteUtils.INSTANCE.readCString(bs, 1 + 31 * i, 31).also {
                // An empty entry inside the counted range is taken as a mismatched stride and
                // throws.
                if (it.isEmpty()) {
                    throw TseException(
                        "DEVICE_ERROR",
                        "TSE client list entry ${i + 1} is empty: entry stride is not 31",
                    )
                }
            }
        }
    }

    // Layout: bytes 0–7 transaction number, 8–39 serial shown as hex, 40–47 log time, 48–55
    // signature counter, 56–63 signature length, and then the signature, returned as Base64.
    // Numbers are returned as Double.
    private fun parseSignature(bs: ByteArray): Map<String, Any?> {
        if (bs.size < 64) {
            throw TseException("DEVICE_ERROR", "TSE signature response too short")
        }
        val len = ByteUtils.INSTANCE.readUInt64(bs, 56)
        // E.g. a length of 64 needs at least 128 bytes; a zero length or one past the end throws.
        if (len <= 0 || 64 + len > bs.size) {
            throw TseException("DEVICE_ERROR", "TSE signature length out of bounds")
        }
        return mapOf(
            "transactionNumber" to ByteUtils.INSTANCE.readUInt64(bs, 0).toDouble(),
            "serial" to ByteUtils.INSTANCE.toHex(bs.copyOfRange(8, 40)),
            "logTime" to ByteUtils.INSTANCE.readUInt64(bs, 40).toDouble(),
            "signatureCounter" to ByteUtils.INSTANCE.readUInt64(bs, 48).toDouble(),
            "signature" to ByteUtils.INSTANCE.toBase64(bs.copyOfRange(64, 64 + len.toInt())),
        )
    }

    // ---- Guards & helpers ----------------------------------------------

    private fun requireSession(): Session = session ?: throw TseException(
        if (detached) "DETACHED" else "NOT_OPEN",
        if (detached) "TSE stick was removed" else "TSE is not open",
    )

    // Returns the same response so callers can read its payload after the check.
    private fun requireOk(m: TseResponse, label: String): TseResponse {
        if (!m.isSuccess) throw StatusCodes.failure(label, m.status())
        return m
    }

    // A refusal that reports tries left becomes AUTH_FAILED with the count; any other failure goes
    // through requireOk.
    private fun loginAs(c: Session, role: TseRoleCode, pin: String) {
        val m = sendCommand(c, TseCommands.INSTANCE.buildVerifyPin(role, pin))
        StatusCodes.triesLeft(m.status())?.let {
            throw TseException("AUTH_FAILED", "TSE refused the ${role.name} PIN, ${it.toInt()} tries left", m.status())
        }
        requireOk(m, "login ${role.name}")
    }

    /**
     * Setup steps report a refused credential together with its tries left,
     * apart from other refusals.
     */
    private fun requireSetupStep(m: TseResponse, step: String, what: String): TseResponse {
        // The tries-left check runs first, so a credential refusal is AUTH_FAILED even when other
        // failure handling would give a different code.
        StatusCodes.triesLeft(m.status())?.let {
            throw TseException(
                "AUTH_FAILED",
                "Swissbit setup step '$step' refused $what, ${it.toInt()} tries left",
                m.status(),
            )
        }
        if (!m.isSuccess) {
            throw TseException(
                StatusCodes.errorCode(m.status()),
                "Swissbit setup step '$step' refused with ${StatusCodes.describe(m.status())}",
                m.status(),
            )
        }
        return m
    }

    /** Sends one command; a detach or a transport fault drops the session. */
    private fun sendCommand(c: Session, bytes: ByteArray, timeoutMs: Long = 20_000): TseResponse = try {
        c.transport.send(bytes, timeoutMs)
    } catch (e: TseException) {
        // Only a DETACHED error or a transport that reports a fault drops the session; other
        // errors keep it usable.
        if (e.code == "DETACHED" || c.transport.hasFault()) {
            session = null
            detached = true
        }
        throw e
    }

    // E.g. "12345" passes for length 5; "1234a" or "123456" throws.
    private fun requireDigits(s: String, len: Int, label: String) {
        if (!(s.length == len && s.all { it in '0'..'9' })) {
            throw TseException("DEVICE_ERROR", "TSE $label must be $len digits")
        }
    }

    /**
     * Random-access read of the store. Every block is fetched from the store
     * file that holds it, so a read may span file boundaries.
     */
    private fun readBlocks(c: Session, blockOffset: Long, blocks: Int): ByteArray {
        // Works through the request in pieces that stay within one store file; e.g. with 2097152
        // blocks per file, 4 blocks from offset 2097150 read 2 blocks from file 0 at 2097150, then
        // 2 from file 1 at 0.
        val out = ByteArray(blocks * 512)
        var done = 0
        while (done < blocks) {
            val index = (blockOffset + done) / blocksPerFile
            val inFile = (blockOffset + done) % blocksPerFile
            val chunk = minOf((blocks - done).toLong(), blocksPerFile - inFile).toInt()
            val file = openStoreFile(c, index)
            // Each piece lands in out at its block position, so the pieces join in order.
            runIo { file.readAt(inFile, chunk) }.copyInto(out, done * 512)
            done += chunk
        }
        return out
    }

    /** Store file N holds the blocks from N * blocksPerFile on; open files are cached per session. */
    private fun openStoreFile(c: Session, index: Long): BlockFile {
        // Only file indexes 0 to 98 are accepted.
        if (index < 0L || index >= 99L) {
            throw TseException("DEVICE_ERROR", "TSE store offset beyond the TAR files")
        }
        val name = TarFileNamer.INSTANCE.tarFileName(index.toInt())
        c.openFiles[name]?.let { return it }
        if (!c.volume.exists(name)) {
            // Without TSE_COMM.DAT the whole volume is gone: treat it as a detach.
            if (!c.volume.exists("TSE_COMM.DAT")) markDetached("the stick's volume is gone ($name)")
            throw TseException(
                "DEVICE_ERROR",
                "TSE store file $name is missing",
            )
        }
        // Cached in the session's map, so later reads and writes reuse this handle.
        return c.volume.open(name).also { c.openFiles[name] = it }
    }

    private fun writeBlocks(c: Session, blockOffset: Long, bytes: ByteArray) {
        // Empty data writes nothing, so no store file is opened.
        if (bytes.isEmpty()) return
        // E.g. 1000 bytes round up to 2 blocks, padded with zeros to 1024 bytes.
        val blocks = (bytes.size + 512 - 1) / 512
        // Pad the tail up to a whole block.
        val padded = bytes.copyOf(blocks * 512)
        var done = 0
        while (done < blocks) {
            val index = (blockOffset + done) / blocksPerFile
            val inFile = (blockOffset + done) % blocksPerFile
            // A write never crosses a file boundary and never exceeds 240 blocks.
            val chunk = minOf((blocks - done).toLong(), blocksPerFile - inFile, 240L).toInt()
            val file = openStoreFile(c, index)
            runIo { file.writeAt(inFile, padded.copyOfRange(done * 512, (done + chunk) * 512)) }
            done += chunk
        }
    }

    companion object {
        // Status codes after which the factory TimeAdmin probe may go on to
        // the PUK change; any other refusal stops before the PUK is sent.
        private val TOLERABLE_PROBE_CODES: Set<Int> = setOf(
            0x1050,
            0x1051,
            0x1054,
            0x1055,
            0x100D,
            0x100F,
        )
    }
}
