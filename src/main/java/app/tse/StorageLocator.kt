/*
 * Finds removable volumes whose root holds a TSE_INFO.DAT starting with the PTDE header, and
 * reports whether all-files access is usable. getVolumePaths gathers candidate directories,
 * removes duplicate paths, probes each with hasTseInfo and logs the outcome. The Context is
 * fetched through the supplied function on every call instead of being stored.
 */
package app.tse

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import java.io.File
import java.io.RandomAccessFile

class StorageLocator(
    private val context: () -> Context,
    private val log: (String) -> Unit,
) : AuthorizationStatus {

    /**
     * Order matters: below Android R or without the all-files grant the result is MISSING; only a
     * granted process lacking the group gets RESTART_REQUIRED.
     */
    override fun getAccessState(): AccessState = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> AccessState.MISSING
        !Environment.isExternalStorageManager() -> AccessState.MISSING
        !isInSdcardRwGroup() -> AccessState.RESTART_REQUIRED
        else -> AccessState.GRANTED
    }

    // Candidates are the non-primary volumes' /mnt/media_rw paths and directories
    // plus every entry of /mnt/media_rw; only those holding a TSE_INFO.DAT are returned.
    override fun getVolumePaths(): List<String> {
        // Each source sits in its own runCatching, so a failing StorageManager lookup or an
        // unlistable /mnt/media_rw adds nothing instead of aborting the scan.
        val candidates = runCatching {
            context().getSystemService(Context.STORAGE_SERVICE).let { it as StorageManager }
                .storageVolumes
                .filter { !it.isPrimary }
                .flatMap { volume -> listOfNotNull(
                    volume.uuid?.let { File("/mnt/media_rw", it) },
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory else null,
                ) }
        }.getOrDefault(emptyList()) +
            runCatching { File("/mnt/media_rw").listFiles()?.toList() }.getOrNull().orEmpty()

        // A volume reached both by UUID and by directory or listing appears once, since distinct
        // compares the absolute path strings.
        val paths = candidates
            .map { it.absolutePath }
            .distinct()
        val tseVolumes = paths
            .filter { hasTseInfo(File(it)) }

        log("finder: ${paths.size} candidate(s) ${paths.joinToString()} -> ${tseVolumes.joinToString().ifEmpty { "none" }}")
        return tseVolumes
    }

    fun manageAccessIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:${context().packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Any exception, such as readFully on a file shorter than 8 bytes, yields false.
     */
    private fun hasTseInfo(dir: File): Boolean = runCatching {
        val file = File(dir, "TSE_INFO.DAT")
        file.isFile && RandomAccessFile(file, "r").use {
            val header = ByteArray(8)
            it.readFully(header)
            TseInfo.isHeader(header)
        }
    }.getOrDefault(false)

    // Without gid 1077 among the process's groups the granted access only takes
    // effect after a restart; an unreadable status counts as a member.
    private fun isInSdcardRwGroup(): Boolean = runCatching {
        // Example: "Groups:\t1077 3003" splits to ["1077", "3003"] and gives true; a status with
        // no Groups line makes the chain null, which also becomes true.
        File("/proc/self/status").readLines()
            .firstOrNull { line -> line.startsWith("Groups:") }
            ?.substringAfter(':')
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.contains(SDCARD_RW_GID)
    }.getOrNull() ?: true

    private companion object {
        const val SDCARD_RW_GID = "1077"
    }
}
