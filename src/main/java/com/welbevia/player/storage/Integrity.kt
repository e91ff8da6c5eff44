package com.welbevia.player.storage

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Integrity checks for cached videos:
 *
 *  1. Size. A file that is not exactly the size expected is broken.
 *
 *  2. Content hash (SHA-256), on a deep check or when the file is suspected.
 *     Catches a file of the right size but with the wrong bytes.
 *
 * A video that ended early can be marked as a suspect so that its file is
 * verified on the next check.
 *
 * This object is pure logic with no Android dependencies.
 */
object Integrity {

    /** Full sweep interval: once per day. */
    const val FULL_EVERY_MS = 24 * 60 * 60 * 1000L

    /** Videos shorter than this never count as ended early. */
    const val EARLY_MIN_DURATION_MS = 3_000L

    /** Minimum unplayed remainder for a video to count as ended early. */
    const val EARLY_MIN_GAP_MS = 2_000L

    /** An early end with a matching hash is not reported more often than this. */
    const val EARLY_REPEAT_MS = 24 * 60 * 60 * 1000L

    enum class Reason { SIZE, HASH, EARLY_END }

    /** A video that is broken now, until a fresh copy is downloaded. */
    data class Bad(val reason: Reason, val detail: String)

    /** A suspicion waiting to be confirmed by hashing.
     *  [force] means it is reported as an early end even when the hash matches. */
    data class Suspect(val detail: String, val force: Boolean)

    // Thread-safe maps: accessed from more than one thread.
    private val suspects = ConcurrentHashMap<String, Suspect>()
    private val pending = ConcurrentHashMap<String, Bad>()
    /**
     * redownloaded() does not clear this map, so the once-per-day limit still applies after a
     * fresh download; only reset() clears it.
     */
    private val earlyAt = ConcurrentHashMap<String, Long>()

    /**
     * A value of 0 means no full sweep has been done yet, so fullDue() returns true.
     */
    @Volatile private var lastFullAt = 0L
    @Volatile private var fullRequested = false

    /** Injectable hashing and clock; [reset] restores the defaults. */
    var sha: (File) -> String? = { VideoManifestStore.sha256(it) }
    var clock: () -> Long = { System.currentTimeMillis() }

    fun key(id: String, hash: String) = "$id:${hash.lowercase()}"

    /** Flag a file for verification without deleting it. An existing suspicion
     *  is replaced only by a forced one over a non-forced one. */
    fun markSuspect(path: String, detail: String, force: Boolean) {
        val existing = suspects[path]
        if (existing == null || (force && !existing.force)) {
            suspects[path] = Suspect(detail, force)
        }
    }

    fun suspectOf(path: String): Suspect? = suspects[path]

    /**
     * Returns what is wrong with the file, or null when nothing is. A result
     * already pending for this id and hash is returned as is. A size mismatch is
     * reported without hashing; otherwise the file is hashed only on a [deep]
     * check or when it is suspected.
     */
    fun check(
        id: String,
        file: File,
        expectedSize: Long?,
        expectedHash: String,
        deep: Boolean,
        now: Long = clock(),
    ): Bad? {
        val k = key(id, expectedHash)
        // A pending result is returned without reading the file again, and it stays until
        // redownloaded() removes it for this id and hash.
        pending[k]?.let { return it }

        val size = file.length()
        if (sizeMismatch(size, expectedSize)) {
            // The !! cannot fail here, because sizeMismatch is true only when expectedSize is
            // non-null.
            return Bad(Reason.SIZE, "размер ${mb(size)} МБ вместо ${mb(expectedSize!!)} МБ")
                .also { pending[k] = it }
        }

        val suspect = suspects[file.absolutePath]
        // Without a deep check or a suspicion, only the size is checked.
        if (!deep && suspect == null) return null
        // A null hash is not reported as a mismatch. Only a non-null hash that differs from
        // expectedHash, ignoring case, fails.
        val actual = sha(file)
        (actual == null || actual.equals(expectedHash, ignoreCase = true)).let { ok ->
            suspect?.let { suspects.remove(file.absolutePath) }
            if (!ok) {
                val detail = listOfNotNull(suspect?.detail, "файл повреждён (хеш не совпал)")
                    .joinToString(", ")
                return Bad(Reason.HASH, detail).also { pending[k] = it }
            }
            // The hash matched, but a forced suspicion is still reported as an
            // early end, at most once per EARLY_REPEAT_MS for this id and hash.
            if (suspect?.force == true) {
                val last = earlyAt[k]
                // For example, an early end reported at 1_000 is reported again only from
                // 86_401_000 on.
                if (last == null || now - last >= EARLY_REPEAT_MS) {
                    earlyAt[k] = now
                    return Bad(Reason.EARLY_END, suspect.detail + " (хеш файла совпадал)")
                        .also { pending[k] = it }
                }
            }
            return null
        }
    }

    /** A downloaded file is fresh again: forget whatever was wrong with the old one. */
    fun redownloaded(id: String, hash: String): Bad? = pending.remove(key(id, hash))

    fun isPending(id: String, hash: String) = pending.containsKey(key(id, hash))

    /** True when a positive expected size is known and differs from the actual one. */
    fun sizeMismatch(actual: Long, expected: Long?) = expected != null && expected > 0 && actual != expected

    /**
     * The text is cut to 180 characters, so a long label or detail can lose its end.
     */
    fun reportText(stamp: String, label: String, id: String, bad: Bad): String =
        "$stamp перекачан битый ролик «$label» (id $id): ${bad.detail}".take(180)

    fun earlyText(playedMs: Long, durationMs: Long): String =
        "оборвался на ${sec(playedMs)} из ${sec(durationMs)} с"

    /**
     * Locale.US fixes the dot, which is then turned into a comma. For example, 5_242_880 bytes
     * becomes "5,0".
     */
    fun mb(b: Long) = "%.1f".format(Locale.US, b / 1_048_576.0).replace('.', ',')
    private fun sec(ms: Long) = "%.1f".format(Locale.US, ms / 1000.0).replace('.', ',')

    // ── scheduling ──────────────────────────────────────────────────────────

    fun fullDue(now: Long = clock()): Boolean =
        fullRequested || lastFullAt == 0L || now - lastFullAt >= FULL_EVERY_MS

    /**
     * This keeps fullDue() true until fullDone() is called.
     */
    fun requestFull() { fullRequested = true }

    fun fullDone(now: Long = clock()) { lastFullAt = now; fullRequested = false }

    /**
     * True when a video of at least EARLY_MIN_DURATION_MS stopped before its
     * half, with at least EARLY_MIN_GAP_MS left unplayed.
     */
    fun endedEarly(playedMs: Long, durationMs: Long): Boolean =
        durationMs >= EARLY_MIN_DURATION_MS &&
            playedMs >= 0 &&
            playedMs * 2 < durationMs &&
            durationMs - playedMs >= EARLY_MIN_GAP_MS

    /** Forget everything and restore the default hashing and clock. */
    fun reset() {
        lastFullAt = 0L
        fullRequested = false
        suspects.clear()
        pending.clear()
        earlyAt.clear()
        sha = { VideoManifestStore.sha256(it) }
        clock = { System.currentTimeMillis() }
    }
}
