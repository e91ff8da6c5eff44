package com.welbevia.player.storage

import android.content.Context
import android.os.StatFs
import java.io.File

/**
 * Диск-страж. Чистая логика + тонкие обёртки IO; пороги — константы.
 * Не трогаются: активный .tmp, файлы плейлиста, файлы младше [RECENT_MS].
 * [list] сканирует каталог без рекурсии.
 */
object SpaceGuard {
    /**
     * Stale .tmp orphans come first and keep their own age order. Media files follow, oldest
     * first. The two groups never interleave by age.
     */
    private const val PREFS = "screenikum_state"
    /** Резерв свободного места: 300 МБ. */
    const val RESERVE_BYTES = 300L * 1024 * 1024
    const val TMP_MAX_AGE_MS = 60L * 60 * 1000         // старый .tmp = сирота сбоя
    /** 10 минут — «недавно использованные» файлы, не стираемые ради места. */
    const val RECENT_MS = 10L * 60 * 1000
    /** Подменяемая функция расчёта свободного места. */
    @Volatile
    var freeFn: (File) -> Long = { dir ->
        // usableSpace ≤ 0 — фолбэк StatFs; при ошибке считаем место неограниченным
        try {
            // On any exception the free space counts as Long.MAX_VALUE. enough() is then true and
            // plan() picks nothing.
            dir.usableSpace.takeIf { it > 0 } ?: StatFs(dir.absolutePath).availableBytes
        } catch (_: Exception) { Long.MAX_VALUE }
    }
    /** Сколько байт должно быть свободно = max(0, size - have) + резерв. */
    fun need(size: Long, have: Long): Long = maxOf(0L, size - have) + RESERVE_BYTES
    /**
     * Example: size 500 MB and have 200 MB give 300 MB plus the 300 MB reserve, 600 MB in all.
     * When have is at least size, only the reserve is required.
     */
    fun enough(free: Long, size: Long, have: Long) = free >= need(size, have)

    /** Имя `.tmp` для закачки: `id_filename.tmp`. */
    fun tmpName(id: String, filename: String): String = "${id}_${filename}.tmp"

    /** Старые `.tmp` (сироты), кроме активной закачки и файлов плейлиста. */
    fun staleTmp(files: List<FileInfo>, playlistTmp: Set<String>, activeTmp: String?, now: Long): List<FileInfo> =
        files.filter { it.name.endsWith(".tmp") && it.name !in playlistTmp && it.path != activeTmp &&
            now - it.modified >= TMP_MAX_AGE_MS }

    /** Порядок освобождения места (по возрасту, старые первыми).
     *  Сначала старые `.tmp`-сироты, потом самые старые медиа. Трогаем ТОЛЬКО файлы старше
     *  [RECENT_MS] и вне [keepPaths]/активной закачки. */
    fun freeUpOrder(files: List<FileInfo>, keepPaths: Set<String>, playlistTmp: Set<String>,
                    activeTmp: String?, now: Long): List<FileInfo> {
        // playlistTmp is matched by file name, while activeTmp and keepPaths are matched by
        // absolute path.
        val tmp = staleTmp(files, playlistTmp, activeTmp, now).sortedBy { it.modified }
        // Every .tmp is excluded here, so a .tmp younger than TMP_MAX_AGE_MS is never offered for
        // deletion.
        val media = files
            .filter { !it.name.endsWith(".tmp") && it.path !in keepPaths && it.path != activeTmp && now - it.modified >= RECENT_MS }
            .sortedBy { it.modified }
        return tmp + media
    }

    /** Набирает файлы из [order], пока свободного места не станет не меньше [needBytes].
     * Возвращает (выбранное к удалению, хватило ли). */
    fun plan(free: Long, needBytes: Long, order: List<FileInfo>): Pair<List<FileInfo>, Boolean> {
        // There is already enough space, so nothing is picked.
        if (free >= needBytes) return emptyList<FileInfo>() to true
        var acc = free
        val pick = mutableListOf<FileInfo>()
        // Example: free 100, need 250, sizes 80 then 90. That gives 180, then 270, so both files
        // are picked and the result is true. An empty or too short order returns everything with
        // false.
        for (f in order) { pick += f; acc += f.size; if (acc >= needBytes) return pick to true }
        return pick to false
    }

    /** List files in [dir] (non-recursive). */
    fun list(dir: File): List<FileInfo> =
        dir.listFiles()?.filter { it.isFile }
            ?.map { FileInfo(it.absolutePath, it.name, it.length(), it.lastModified()) }
            ?: emptyList()

    /** Свободно байт в [dir] (через [freeFn]). */
    fun freeBytes(dir: File): Long = freeFn(dir)

    /** Удаляет [files], возвращает сколько стёрто. */
    fun delete(files: List<FileInfo>): Int = files.count { File(it.path).delete() }

    /** Состояние «Нет места» хранится в prefs: setLow его ставит, clearLow убирает. */
    fun setLow(c: Context, low: Low) {
        // The name is cut to 120 characters. space_need_mb is the marker that low() and clearLow()
        // check.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("space_free_mb", low.freeMb).putLong("space_need_mb", low.needMb)
            .putString("space_video", low.videoId).putString("space_name", low.name.take(120))
            .apply()
    }
    fun clearLow(c: Context) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When no state is stored, the prefs write is skipped.
        if (p.contains("space_need_mb"))
            p.edit().remove("space_free_mb").remove("space_need_mb")
                .remove("space_video").remove("space_name").apply()
    }
    fun low(c: Context): Low? {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("space_need_mb")) return null
        return Low(
            p.getLong("space_free_mb", 0L), p.getLong("space_need_mb", 0L),
            p.getString("space_video", "").orEmpty(), p.getString("space_name", "").orEmpty()
        )
    }
    /**
     * Example: 0 gives 0, 1 gives 1, 1048576 gives 1 and 1048577 gives 2.
     */
    fun mb(bytes: Long): Long = (bytes + 1048575) / 1048576   // байты→МБ с округлением вверх
    data class Low(val freeMb: Long, val needMb: Long, val videoId: String, val name: String)

    /** Snapshot of a file on disk, for space accounting. [path] абсолютен. */
    data class FileInfo(val path: String, val name: String, val size: Long, val modified: Long)
}
