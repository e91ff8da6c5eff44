package com.welbevia.player.control

import android.content.Context
import android.util.Log

import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.VideoManifestStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.RandomAccessFile

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Отправка видео, скопированных с USB-флешки, на сервер (resumable PUT):
 * локальный файл льётся через RandomAccessFile по чанкам с возобновлением.
 */
object UsbUploader {
    private const val TAG = "UsbUploader"
    /**
     * Each PUT carries at most 512 KiB. A 1,300,000-byte file goes as 524288, 524288, then 251424
     * bytes.
     */
    private const val CHUNK = 512 * 1024

    @Volatile
    private var running = false

    fun tick(c: Context) {
        // Skips this tick while an earlier tick is still inside its loop.
        if (running) return
        running = true
        try {
            val pending = VideoManifestStore.load(c).values.filter {
                // Only entries with no recorded outcome are picked, so "done", "blocked" and
                // "too_big" are never retried. Entries whose local file is gone are skipped.
                it.status == "pending_upload" && it.upload == null && File(it.localPath).exists()
            }
            for (entry in pending) {
                // Returning ends the whole batch, so the remaining entries wait for the next tick.
                val result = upload(c, entry) ?: return // временный сбой (нет сети/config) — попробуем позже
                VideoManifestStore.update(c) { m ->
                    m[entry.id]?.let { m[entry.id] = it.copy(upload = result) }
                }
                // Файл принят сервером — запомнить его хэш, чтобы дубль не копировался повторно.
                if (result == "done") {
                    UsbBlocks.markKnown(c, entry.fileHash)
                }
                // Сервер ЗАБЛОКИРОВАЛ файл (чёрный список) — убираем его копию.
                if (result == "blocked") {
                    com.welbevia.player.usb.UsbImportManager.dropBlocked(c, entry)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "usb upload failed", e)
        } finally {
            running = false
        }
    }

    private fun base(sha: String) = "${ApiConfig.BASE_URL}/api/device/usb/$sha"

    /** JSON ответа; при HTTP 409 — внутренний объект "detail". null — пустое тело или неуспешный ответ */
    private fun json(req: Request): JsonObject? {
        Http.client.newCall(req).execute().use { r ->
            val body = r.body?.string() ?: return null
            // 409 → тело {"detail": {...}} — вытащим внутренний объект
            if (r.code == 409) return JsonParser.parseString(body).asJsonObject.getAsJsonObject("detail")
            if (!r.isSuccessful) return null
            return JsonParser.parseString(body).asJsonObject
        }
    }

    /**
     * Итог: "done" (файл принят сервером), "blocked" (в чёрном списке),
     * "too_big" (больше лимита сервера),
     * или null при временном сбое (повторим при следующем тике).
     */
    private fun upload(c: Context, e: ManifestEntry): String? {
        val file = File(e.localPath)
        val sha = e.fileHash
        val key = ApiConfig.API_KEY
        if (key.isEmpty()) return null

        // 1) статус
        val st = json(Request.Builder().url(base(sha)).header("X-API-Key", key).get().build())
            ?: return null
        val state = st.get("state")?.asString ?: return null
        if (state == "blocked") return "blocked"
        // Если лимит известен и файл больше — заливать бессмысленно.
        // "exists" не трогаем — файл уже есть на сервере.
        val maxBytes = st.get("max_bytes")?.asLong ?: Long.MAX_VALUE
        // Without "max_bytes" the limit is Long.MAX_VALUE, so this check never fires.
        if (state != "exists" && file.length() > maxBytes) return "too_big"

        // 2) дозалить файл по чанкам, начиная с уже принятого сервером смещения
        if (state == "new" || state == "partial") {
            // The resume offset comes from the server. Without "have", the upload starts at byte
            // 0.
            var have = st.get("have")?.asLong ?: 0L
            RandomAccessFile(file, "r").use { raf ->
                val buf = ByteArray(CHUNK)
                while (have < file.length()) {
                    raf.seek(have)
                    // Reads no more than the bytes left, so the last chunk can be shorter than
                    // CHUNK.
                    val n = raf.read(buf, 0, minOf(CHUNK.toLong(), file.length() - have).toInt())
                    if (n <= 0) break
                    val resp = json(
                        Request.Builder()
                            .url("${base(sha)}?offset=$have")
                            .header("X-API-Key", key)
                            .put(buf.copyOf(n).toRequestBody("application/octet-stream".toMediaType()))
                            .build()
                    ) ?: return null  // сбой — повторим позже (возобновимся с have)
                    val s = resp.get("state")?.asString ?: return null
                    if (s == "too_big" || s == "blocked") return s
                    // The server already holds the whole file, so go straight to finishing.
                    if (s == "exists") break
                    // The next offset is whatever the server reports, not have + n, so the server
                    // decides where to resume.
                    have = resp.get("have")?.asLong ?: return null
                }
            }
        }

        // 3) финализировать
        val fin = json(
            Request.Builder()
                .url("${base(sha)}/finish")
                .header("X-API-Key", key)
                .post(Http.gson.toJson(mapOf("name" to (e.usbName ?: e.filename), "duration_ms" to durationMs(file))).toRequestBody("application/json".toMediaType()))
                .build()
        ) ?: return null
        // Any other final state, including a missing one, counts as a temporary failure and is
        // retried on the next tick.
        return when (fin.get("state")?.asString) {
            "done" -> "done"
            "blocked" -> "blocked"
            else -> null
        }
    }

    /**
     * Returns null when the duration can't be read. Exceptions from the retriever are swallowed.
     */
    private fun durationMs(f: File): Long? = try {
        val mmr = android.media.MediaMetadataRetriever()
        try {
            mmr.setDataSource(f.absolutePath)
            mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally { mmr.release() }
    } catch (_: Exception) { null }
}
