/*
 * Writes activation backup files into the no-backup directory "unified-activation", deletes old
 * explicit-start backups, and runs account activation only when the signed-in user's policy status
 * is "legacy". startLegacy, activate and activateFleetHistory each check that policy and then hand
 * a backup callback to the first-shift or account storage code. Each callback tags the file with
 * its own version label. backupLock serializes every backup write and every prune, so a prune
 * never removes a file while it is being written.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.util.AtomicFile
import java.io.File
import ru.dalvitra.driverassistant.auth.AuthStore

internal object UnifiedClient {
    /**
     * Thirty days in milliseconds: 30·24·60·60·1000 = 2,592,000,000.
     */
    private const val BACKUP_RETENTION = 30L * 24L * 60L * 60L * 1000L
    private val backupLock = Any()
    fun backupAccounting(context: Context, payload: String, digest: String) {
        // Pruning after the write never removes the new file, because its modification time is
        // current.
        backup(context, payload, digest, "explicit-start"); pruneAccountingBackups(context)
    }

    fun installation(context: Context, database: ProductDatabase): String {
        pruneAccountingBackups(context)
        UnifiedAccountStorage(database).read()
        return AuthStore.installation(context)
    }

    /**
     * Any failure here is swallowed by runCatching. listFiles returns null for a missing
     * directory, and orEmpty turns that into no work.
     */
    fun pruneAccountingBackups(context: Context, now: Long = System.currentTimeMillis()): Unit = synchronized(backupLock) {
        runCatching {
            val directory = File(context.noBackupFilesDir, "unified-activation")
            // Matches only explicit-start backups: a 64-character lowercase hex digest, optionally
            // followed by AtomicFile's .bak or .new sibling suffix.
            val pattern = Regex("[0-9a-f]{64}\\.explicit-start\\.json(?:\\.(?:bak|new))?")
            directory.listFiles().orEmpty().filter { it.isFile && pattern.matches(it.name) }
                .groupBy { it.name.removeSuffix(".bak").removeSuffix(".new") }
                .forEach { (_, group) ->
                    if (group.maxOf { it.lastModified() } <= now - BACKUP_RETENTION) group.forEach(File::delete)
                }
        }
    }

    fun startLegacy(
        context: Context,
        database: ProductDatabase,
        expected: ProductSnapshot,
        shift: Shift,
        confirmedAt: Long,
        hintId: String? = null,
    ) {
        // Throws IllegalArgumentException unless the user's policy is legacy.
        require(legacyPolicy(context, database))
        UnifiedFirstShift(
            database, HttpAccountSyncApi("https://cloud-api.example", false, context = context),
            AuthStore.installation(context), { accountSession(context) },
        ).start(expected, shift, confirmedAt, hintId) { payload, digest ->
            backup(context, payload, digest, "legacy")
        }
    }

    fun activate(
        context: Context,
        database: ProductDatabase,
        installation: String,
        now: Long,
        manualMembershipConfirmed: Boolean = false,
    ) {
        // Does nothing unless membership was confirmed manually, the policy is legacy, no unified
        // account is stored yet, and a dayBook exists.
        if (manualMembershipConfirmed && legacyPolicy(context, database) &&
            UnifiedAccountStorage(database).read() == null && database.load().dayBook != null
        ) {
            UnifiedAccountStorage(database).activateDayV1(
                AccountSyncStore(database).state(),
                installation,
                now,
            ) { payload, digest -> backup(context, payload, digest, "v7") }
        }
    }

    fun activateFleetHistory(
        context: Context,
        database: ProductDatabase,
        installation: String,
        now: Long,
        binding: String,
    ) {
        if (legacyPolicy(context, database) && UnifiedAccountStorage(database).read() == null &&
            UnifiedFleetHistory.eligible(database.load())
        ) {
            UnifiedAccountStorage(database).activateFleetHistory(
                AccountSyncStore(database).state(),
                installation,
                binding,
                now,
            ) { payload, digest -> backup(context, payload, digest, "fleet-history") }
        }
    }

    private fun legacyPolicy(context: Context, database: ProductDatabase): Boolean {
        val identity = accountSession(context)
        // False when there is no session or no policy for that user.
        return identity != null && AccountSyncAccounting(database).policy(identity.userId)?.status ==
            "legacy"
    }

    // A backup is written once; an existing file must match the digest.
    private fun backup(context: Context, payload: String, digest: String, version: String) {
        synchronized(backupLock) {
        val directory = File(context.noBackupFilesDir, "unified-activation")
            check(directory.isDirectory || directory.mkdirs())
        // The file name is digest.version.json, so the same payload under different version labels
        // produces separate files.
        val file = AtomicFile(File(directory, "$digest.$version.json"))
            if (file.baseFile.exists()) {
                // An existing file is re-digested, and a mismatch fails the call.
                require(AccountSnapshot.digest(file.openRead().bufferedReader().use { it.readText() }) == digest)
                return
            }
            val stream = file.startWrite()
            try {
                stream.write(payload.toByteArray()); file.finishWrite(stream)
            } catch (error: Throwable) {
                // Discards the partial write before rethrowing, so no corrupt backup remains.
                file.failWrite(stream); throw error
            }
            // Reads the file back to confirm that the stored bytes hash to the expected digest.
            require(AccountSnapshot.digest(file.openRead().bufferedReader().use { it.readText() }) == digest)
        }
    }
}
