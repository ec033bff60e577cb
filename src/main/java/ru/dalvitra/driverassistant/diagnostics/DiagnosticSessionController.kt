package ru.dalvitra.driverassistant.diagnostics

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Owns the diagnostic sessions under filesDir/diagnostics/<uuid>/: events go into gzip blocks
 * (GzipBlockFileStore), marker images into MarkerScreenshotStore. At most one session is active;
 * it is kept in preferences, so every instance (capture, upload) sees the same one.
 */
internal class DiagnosticSessionController(context: Context) {
    private val root = File(context.filesDir, DIRECTORY)
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    // Opening a store verifies every block of its session, so the active session's stores are kept.
    private var blocks: Pair<String, GzipBlockFileStore>? = null
    private var screenshots: Pair<String, MarkerScreenshotStore>? = null

    fun isActive(): Boolean = activeSession() != null

    fun activeSession(): ActiveDiagnosticSession? {
        val id = preferences.getString(KEY_ID, null) ?: return null
        return ActiveDiagnosticSession(id, preferences.getLong(KEY_STARTED_AT, 0L))
    }

    @Synchronized
    fun start(nowMs: Long = System.currentTimeMillis()): SessionAdmission {
        if (isActive()) return SessionAdmission.Blocked(SessionStartBlockReason.AlreadyActive)
        if (overLimit()) return SessionAdmission.Blocked(SessionStartBlockReason.StorageLimitReached)
        val session = ActiveDiagnosticSession(UUID.randomUUID().toString(), nowMs)
        blockStore(session)
        check(preferences.edit().putString(KEY_ID, session.id).putLong(KEY_STARTED_AT, nowMs).commit())
        return SessionAdmission.Allowed
    }

    /** False when no session is active, or when the storage limit has just stopped it. */
    @Synchronized
    fun appendEvent(eventJson: String): Boolean {
        val session = activeSession() ?: return false
        if (overLimit()) {
            stop()
            return false
        }
        blockStore(session).append(eventJson)
        return true
    }

    @Synchronized
    fun appendMarkerScreenshot(markerId: String, imageBytes: ByteArray): MarkerScreenshotAppendOutcome {
        val session = activeSession() ?: return MarkerScreenshotAppendOutcome.Inactive
        if (overLimit()) {
            stop()
            return MarkerScreenshotAppendOutcome.Stopped(SessionStopReason.StorageLimitReached)
        }
        return runCatching {
            val store = screenshots?.takeIf { it.first == session.id }?.second
                ?: MarkerScreenshotStore(sessionDirectory(session.id), MAX_SCREENSHOTS).also { screenshots = session.id to it }
            when (store.store(markerId, imageBytes)) {
                MarkerScreenshotOutcome.Stored -> MarkerScreenshotAppendOutcome.Stored
                MarkerScreenshotOutcome.AlreadyStored -> MarkerScreenshotAppendOutcome.AlreadyStored
                MarkerScreenshotOutcome.CountLimitReached -> MarkerScreenshotAppendOutcome.CountLimitReached
            }
        }.getOrElse { MarkerScreenshotAppendOutcome.Failed(it.message ?: it.javaClass.simpleName) }
    }

    /** Commits the last partial block, so every event of the session can be uploaded. */
    @Synchronized
    fun stop() {
        val session = activeSession() ?: return
        blockStore(session).flushPending()
        check(preferences.edit().remove(KEY_ID).remove(KEY_STARTED_AT).commit())
        blocks = null
        screenshots = null
    }

    fun storageSummary(): DiagnosticStorageSummary = DiagnosticStorageSummary(
        sessionCount = root.listFiles { file -> file.isDirectory && isSessionName(file.name) }.orEmpty().size,
        totalBytes = root.walkTopDown().filter(File::isFile).sumOf(File::length),
    )

    /** Stops the active session and removes every local session. */
    @Synchronized
    fun deleteAll() {
        stop()
        check(!root.exists() || root.deleteRecursively()) { "Cannot delete diagnostic sessions" }
    }

    private fun overLimit(): Boolean = storageSummary().totalBytes >= MAX_STORAGE_BYTES

    private fun blockStore(session: ActiveDiagnosticSession): GzipBlockFileStore =
        blocks?.takeIf { it.first == session.id }?.second
            ?: GzipBlockFileStore(sessionDirectory(session.id), GzipEventBlockCodec(), EVENTS_PER_BLOCK)
                .also { blocks = session.id to it }

    private fun sessionDirectory(id: String): File = root.resolve(id)

    private fun isSessionName(name: String): Boolean = runCatching { UUID.fromString(name) }.isSuccess

    private companion object {
        const val DIRECTORY = "diagnostics"
        const val PREFERENCES = "diagnostic_session"
        const val KEY_ID = "active_id"
        const val KEY_STARTED_AT = "active_started_at"
        const val EVENTS_PER_BLOCK = 100
        const val MAX_SCREENSHOTS = 20
        /** 256 MiB for all sessions together. */
        const val MAX_STORAGE_BYTES = 256L * 1024L * 1024L
    }
}
