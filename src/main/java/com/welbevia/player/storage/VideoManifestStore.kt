package com.welbevia.player.storage

import android.content.Context
import android.system.Os
import android.system.OsConstants
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Реестр скачанных видео (ключ → [ManifestEntry]). Лежит в `filesDir/videos_manifest.json`.
 */
object VideoManifestStore {
    private const val MANIFEST_FILE = "videos_manifest.json"
    private val gson = Gson()
    private val lock = Any()

    private fun manifestFile(context: Context): File = File(context.filesDir, MANIFEST_FILE)

    /**
     * Парсит манифест; null — файла нет или JSON битый.
     */
    private fun parse(file: File): MutableMap<String, ManifestEntry>? = try {
        if (file.exists()) {
            val type = object : TypeToken<MutableMap<String, ManifestEntry>>() {}.type
            gson.fromJson<MutableMap<String, ManifestEntry>>(file.readText(), type)
        } else null
    } catch (_: Exception) { null }

    private fun readManifest(context: Context): MutableMap<String, ManifestEntry> {
        val live = manifestFile(context)
        val tmp = File(context.filesDir, "$MANIFEST_FILE.tmp")
        // A valid .tmp left by an interrupted write takes precedence over the live file.
        var manifest: MutableMap<String, ManifestEntry>? = if (tmp.exists()) parse(tmp) else null
        // writeManifest fsyncs the .tmp before renaming it, so a .tmp that parses is a complete
        // write that never reached the live name. A truncated one fails to parse and is deleted
        // below.
        if (manifest != null) {
            // Promote the .tmp; if rename fails, write its content into the live file directly.
            if (!tmp.renameTo(live)) {
                // This fallback overwrites the live file in place, which is not atomic.
                live.writeText(gson.toJson(manifest))
                tmp.delete()
            }
            syncDir(context.filesDir)
        } else {
            // No valid .tmp: delete garbage tmp, read the live file.
            if (tmp.exists()) tmp.delete()
            // A missing or unparseable live file yields an empty map. update() then writes it,
            // because the file is missing.
            manifest = parse(live) ?: LinkedHashMap()
        }
        // Видео, оставшиеся в .tmp после прерванного переименования, возвращаем на место.
        recoverFiles(manifest)
        return manifest
    }

    /**
     * Восстановление: если файла записи нет, а рядом лежит `.tmp` с тем же SHA-256, что в манифесте,
     * `.tmp` переименовывается в итоговый файл.
     */
    private fun recoverFiles(m: Map<String, ManifestEntry>) {
        // Каталог последнего восстановленного файла — fsync один раз в конце.
        var lastRecoveredParent: File? = null
        for (e in m.values) {
            val live = File(e.localPath)
            if (live.exists()) continue
            val tmp = File("${e.localPath}.tmp")
            if (!tmp.exists()) continue
            // Key: path, length and mtime — a failed file is hashed once per version.
            val key = "${tmp.path}|${tmp.length()}|${tmp.lastModified()}"
            // checkedTmp lives only in memory and is touched only under lock, through load and
            // update. A .tmp whose length or mtime changes gets a new key and is hashed again.
            if (key in checkedTmp) continue
            // sha256 returns lowercase hex or null. Null never matches, so an unreadable .tmp is
            // marked as checked too.
            if (sha256(tmp) == e.fileHash.lowercase()) {
                // A failed rename also marks the key, so the file is not rehashed until it
                // changes.
                if (tmp.renameTo(live)) lastRecoveredParent = live.parentFile else checkedTmp.add(key)
            } else {
                // Same stamp persists until the file changes, so one hash per (path,len,mtime).
                checkedTmp.add(key)
            }
        }
        lastRecoveredParent?.let { syncDir(it) }
    }

    /** Потоковый SHA-256 файла в hex (нижний регистр); null при ошибке. */
    fun sha256(file: File): String? = try {
        val d = MessageDigest.getInstance("SHA-256")
        // read returns -1 at end of stream. The 64 KiB buffer keeps memory use flat for large
        // videos.
        file.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n <= 0) break; d.update(b, 0, n) } }
        // Two hex digits per byte give 64 characters for SHA-256.
        d.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { null }

    private val checkedTmp = HashSet<String>()

    /**
     * Запись через временный файл: запись + `fsync` → `rename` → `fsync(каталог)`.
     * Если `renameTo` не удался, JSON пишется прямо в основной файл, а временный удаляется.
     */
    private fun writeManifest(context: Context, m: Map<String, ManifestEntry>) {
        val live = manifestFile(context)
        val tmp = File(context.filesDir, "$MANIFEST_FILE.tmp")
        FileOutputStream(tmp).use {
            it.write(gson.toJson(m).toByteArray(Charsets.UTF_8))
            it.flush()
            it.fd.sync()  // fsync before rename
        }
        if (!tmp.renameTo(live)) {
            live.writeText(gson.toJson(m))
            tmp.delete()
        }
        // This makes the rename itself durable, not only the file contents.
        syncDir(context.filesDir)
    }

    /** fsync каталога [dir]; ошибки игнорируются. */
    fun syncDir(dir: File) {
        try {
            // A directory can be opened read-only to get a descriptor for fsync.
            val fd = Os.open(dir.absolutePath, OsConstants.O_RDONLY, 0)
            try { Os.fsync(fd) } finally { Os.close(fd) }
        } catch (_: Throwable) { /* ignore */ }
    }

    /**
     * Each call re-reads the disk and returns a new map. Changes to it persist only through save.
     */
    fun load(context: Context): MutableMap<String, ManifestEntry> = synchronized(lock) { readManifest(context) }
    fun save(context: Context, manifest: Map<String, ManifestEntry>) = synchronized(lock) { writeManifest(context, manifest) }

    /**
     * Атомарный read-modify-write ПОД ОДНИМ `lock`. [mutate] работает на карте, прочитанной с диска
     * (чтение восстанавливает орфаны .tmp). Диск пишется, только если [mutate] реально что-то изменил
     * или файла манифеста ещё нет.
     */
    fun update(context: Context, mutate: (MutableMap<String, ManifestEntry>) -> Unit) = synchronized(lock) {
        val m = readManifest(context)
        // This is a shallow snapshot: the write below is skipped when the map after mutate equals
        // it.
        val before = HashMap(m)
        mutate(m)
        // Write if mutate changed anything, OR the manifest file is missing.
        if (m != before || !manifestFile(context).exists()) writeManifest(context, m)
    }

    /** Каталог `filesDir/videos`, создаётся при необходимости. */
    fun videosDir(context: Context): File = File(context.filesDir, "videos").also { if (!it.exists()) it.mkdirs() }
}
