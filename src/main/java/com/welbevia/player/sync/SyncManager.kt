package com.welbevia.player.sync

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.welbevia.player.BuildConfig
import com.welbevia.player.OverlayPermission
import com.welbevia.player.banner.BannerState
import com.welbevia.player.control.CommandCenter
import com.welbevia.player.control.DeviceInfo
import com.welbevia.player.control.LinkLog
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.control.ServerClock
import com.welbevia.player.control.UsbBlocks
import com.welbevia.player.control.UsbUploader
import com.welbevia.player.model.PlaylistResponse
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.Integrity
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.Prefs
import com.welbevia.player.storage.SpaceGuard
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.update.UpdateManager
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request

object SyncManager {

    private const val TAG = "SyncManager"

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var syncLoopJob: Job? = null

    fun startPeriodicSync(context: Context) {
        // Only one sync loop at a time.
        if (syncLoopJob?.isActive == true) return
        val appContext = context.applicationContext
        // The first sync runs at once; waiting starts only after it.
        syncLoopJob = syncScope.launch {
            sync(appContext)
            while (isActive) {
                // pollSec is read again each round, so a new value takes effect after the current
                // wait.
                val periodMs = RemoteConfig.get(appContext).pollSec * 1000L
                delay(periodMs)
                sync(appContext)
            }
        }
    }

    suspend fun sync(context: Context) = withContext(Dispatchers.IO) {
        try {
            val locationCode = Prefs.getLocationCode(context)
            if (locationCode == null) {
                Log.d(TAG, "No location_code assigned yet, skipping sync")
                return@withContext
            }
            // Alive is recorded before the network check, so offline rounds count too.
            LinkLog.alive(context)
            if (!isNetworkAvailable(context)) {
                Log.w(TAG, "No network available, skipping sync")
                LinkLog.onFailure(context, "no_network")
                return@withContext
            }
            val playlist = fetchPlaylist(context, locationCode)
            if (playlist != null) {
                // Store server timezone for the schedule
                playlist.timezone?.let { Prefs.setZone(context, it) }
                if (playlist.updatePrompt) UpdateManager.requestPrompt(context)
                BannerState.update(context, playlist.banner)
                // Remote config is applied only when it is a JSON object.
                RemoteConfig.update(context, playlist.config?.takeIf { it.isJsonObject }?.asJsonObject)
                UsbBlocks.setServer(context, playlist.usbBlocked)
                CommandCenter.handle(context, playlist.commands)
                // Videos are downloaded in the background; control tasks run on their own jobs.
                startDownloads(context, playlist)
                startControlTick(context)
            }
            // The update tick runs even when the playlist could not be fetched.
            startUpdateTick(context)
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
        }
    }

    // Download progress (done/total), sent to the server while downloads run.
    @Volatile
    private var progress: Pair<Int, Int>? = null

    @Volatile
    private var downloadJob: Job? = null

    @Volatile
    private var controlJob: Job? = null

    @Volatile
    private var controlStartedRt = 0L

    /** USB upload runs on its own job with a longer timeout than the control tick. */
    @Volatile
    private var usbJob: Job? = null

    /** The update tick runs on its own job. */
    @Volatile
    private var updateJob: Job? = null

    /** Timeout for one control tick (health report and night reboot). */
    private const val CONTROL_TIMEOUT_MS = 120_000L

    /** Timeout for one USB upload tick. */
    private const val USB_TIMEOUT_MS = 30 * 60_000L

    /** Only one video download pass at a time. */
    @Synchronized
    private fun startDownloads(context: Context, playlist: PlaylistResponse) {
        // A playlist received while a pass runs is not downloaded until a later sync.
        if (downloadJob?.isActive == true) return
        downloadJob = syncScope.launch {
            try {
                syncVideos(context, playlist)
            } catch (e: Exception) {
                Log.e(TAG, "Video sync failed", e)
            } finally {
                // Clearing progress in finally stops the download header once the pass ends, even
                // after a failure.
                progress = null
            }
        }
    }

    /**
     * Starts the control tick unless one is already running; a tick running
     * longer than [CONTROL_STUCK_MS] is cancelled and replaced.
     */
    @Synchronized
    private fun startControlTick(context: Context) {
        val now = SystemClock.elapsedRealtime()
        val alive = controlJob?.isActive == true
        if (alive) {
            // CONTROL_STUCK_MS (3 min) exceeds CONTROL_TIMEOUT_MS (2 min), so a tick is replaced
            // only when it has outlived its own timeout.
            if (now - controlStartedRt < CONTROL_STUCK_MS) return
            Log.w(TAG, "control tick stuck — cancel")
            controlJob?.cancel()
        }
        // The start time is set under the lock before launch, so the stuck check always measures
        // the current job.
        controlStartedRt = now
        controlJob = syncScope.launch {
            try {
                withTimeout(CONTROL_TIMEOUT_MS) {
                    // runInterruptible turns the timeout's cancellation into a thread interrupt,
                    // so blocking calls in the tick can be stopped.
                    runInterruptible(Dispatchers.IO) {
                        DeviceInfo.reportIfDue(context)
                        CommandCenter.nightRebootTick(context)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "control tick timeout (120 s)")
            } catch (e: Exception) {
                Log.w(TAG, "control tick failed", e)
            }
        }
        // USB upload has its own job so a slow stick does not hold the control tick.
        if (usbJob?.isActive != true) {
            usbJob = syncScope.launch {
                try {
                    withTimeout(USB_TIMEOUT_MS) {
                        runInterruptible(Dispatchers.IO) {
                            UsbUploader.tick(context)
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.w(TAG, "usb upload timeout")
                } catch (e: Exception) {
                    Log.w(TAG, "usb upload failed", e)
                }
            }
        }
    }

    /** Only one update tick at a time. */
    @Synchronized
    private fun startUpdateTick(context: Context) {
        if (updateJob?.isActive == true) return
        updateJob = syncScope.launch { UpdateManager.tick(context) }
    }

    /** Overlay permission state reported to the server. */
    private fun overlayState(context: Context): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) "na"
        else if (OverlayPermission.isGranted(context)) "granted" else "missing"

    /**
     * Checks if the device has network connectivity.
     * On pre-Marshmallow devices falls back to the deprecated getActiveNetworkInfo().
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // activeNetwork and getNetworkCapabilities require API 23.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnected
        }
    }

    private fun fetchPlaylist(context: Context, locationCode: String): PlaylistResponse? {
        val url = "${ApiConfig.BASE_URL}/api/playlist/$locationCode"
        val acks = CommandCenter.acksHeader(context)
        val display = Resources.getSystem().displayMetrics
        // A square display counts as landscape.
        val orientation = if (display.heightPixels > display.widthPixels) "portrait" else "landscape"
        val builder = Request.Builder()
            .url(url)
            .header("X-API-Key", ApiConfig.API_KEY)
            .header("X-Screen-Orientation", orientation)
            .header("X-Player-Platform", "android")
            .header("X-Player-Version", BuildConfig.VERSION_NAME)
            .header("X-Player-Build", BuildConfig.VERSION_CODE.toString())
            .header("X-Player-Install", UpdateManager.installMode(context))
            .header("X-Player-Overlay", overlayState(context))
        // The download header is sent only while a download pass runs.
        progress?.let { builder.header("X-Player-Download", "${it.first}/${it.second}") }
        builder.header("X-Player-Uptime", LinkLog.uptimeHeader())
        // Acknowledgements of executed commands ride on the same request.
        if (acks != null) builder.header("X-Player-Acks", acks)
        val request = builder.get().build()

        val sentMs = System.currentTimeMillis()
        // elapsedRealtime measures the round trip because it is unaffected by wall clock changes;
        // sentMs is the wall clock time that ServerClock needs.
        val sentRt = SystemClock.elapsedRealtime()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            Log.w(TAG, "Network error fetching playlist", e)
            LinkLog.onFailure(context, LinkLog.reasonOf(e))
            return null
        }
        return try {
            response.use {
                if (!it.isSuccessful) {
                    Log.w(TAG, "Playlist request failed: ${it.code}")
                    val kind = if (it.code == 401) "auth" else "server"
                    LinkLog.onFailure(context, kind)
                    if (it.code == 401) {
                        val n = Prefs.incAuthFailures(context)
                        // The lambda defers reading authFailingMs until at least three 401
                        // responses have been counted.
                        if (shouldRepair(n) { Prefs.authFailingMs(context) }) {
                            Log.w(TAG, "401 for 30+ min: pairing reset, showing code again")
                            Prefs.clearPairing(context)
                            ApiConfig.clearDeviceToken()
                            PairingResetNotifier.notifyReset()
                        }
                    }
                    return null
                }
                // Any successful status clears the 401 count, even if the body then fails to
                // parse.
                Prefs.resetAuthFailures(context)
                val body = it.body?.string() ?: return null
                val parsed = gson.fromJson(body, PlaylistResponse::class.java)
                parsed.serverTimeMs?.let { serverMs ->
                    val rxRt = SystemClock.elapsedRealtime()
                    // The server time is anchored to the middle of the round trip,
                    // and only when the round trip took at most 60 s.
                    val rttMs = rxRt - sentRt
                    if (rttMs in 0..60_000) {
                        // Example: sent at 1000 ms and received at 1400 ms of elapsedRealtime
                        // anchors serverMs to 1200.
                        LinkLog.anchor(context, serverMs, (sentRt + rxRt) / 2)
                    }
                    ServerClock.update(context, serverMs, sentMs, System.currentTimeMillis())
                }
                LinkLog.onSuccess(context)
                // Acks are marked delivered only after a successful parse; on any earlier failure
                // the same acks go out with the next request.
                CommandCenter.acksDelivered(context, acks)
                parsed
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error fetching playlist", e)
            LinkLog.onFailure(context, LinkLog.reasonOf(e))
            null
        }
    }

    private fun syncVideos(context: Context, playlist: PlaylistResponse) {
        val videosDir = VideoManifestStore.videosDir(context)
        val currentManifest = VideoManifestStore.load(context)
        val newManifest = mutableMapOf<String, ManifestEntry>()
        var videoProcessed = 0
        // Number of videos that neither exist locally nor can be reused from another entry.
        val videoTotal = playlist.videos.count { server ->
            val local = currentManifest[server.id]
            !(local != null && local.fileHash == server.fileHash &&
                    File(local.localPath).exists()) &&
            !currentManifest.values.any {
                it.id != server.id && it.fileHash == server.fileHash && File(it.localPath).exists()
            }
        }

        // Remove stale .tmp files that do not belong to the current playlist.
        val playlistTmp = playlist.videos.map { pv ->
            SpaceGuard.tmpName(pv.id, pv.filename)
        }.toSet()
        // The .tmp files of current videos are kept so their downloads can resume.
        val stale = SpaceGuard.staleTmp(
            SpaceGuard.list(videosDir), playlistTmp, null, System.currentTimeMillis(),
        )
        if (stale.isNotEmpty()) {
            val n = SpaceGuard.delete(stale)
            Log.i(TAG, "removed $n stale .tmp")
        }

        // Set when a download was skipped for lack of space.
        var needSpace: SpaceGuard.Low? = null
        // The full probe flag is read once, and fullDone() is recorded only after the whole loop.
        val fullProbe = Integrity.fullDue()
        var synced = false

        for (pv in playlist.videos) {
                // Videos removed by USB block are skipped.
                if (UsbBlocks.isRemoved(context, pv.fileHash)) continue
                val existing = currentManifest[pv.id]
                val target = File(videosDir, "${pv.id}_${pv.filename}")
                // A filename with separators or ".." could resolve outside videosDir; such a video
                // is never written, and only an existing copy is kept.
                if (!isDirectChild(videosDir, target)) {
                    Log.w(TAG, "video ${pv.id}: file name leaves the videos folder — skipped")
                    if (existing != null && File(existing.localPath).exists()) newManifest[pv.id] = existing
                    continue
                }

                // An existing local copy is checked for damage before it is kept.
                val broken = if (existing != null && existing.fileHash == pv.fileHash &&
                    File(existing.localPath).exists()
                ) {
                    Integrity.check(pv.id, File(existing.localPath), pv.size, pv.fileHash, fullProbe)
                } else null
                if (broken != null) Log.w(TAG, "video ${pv.id} damaged: ${broken.detail} — download again")

                val needDownload = existing == null || existing.fileHash != pv.fileHash ||
                    !File(existing.localPath).exists() || broken != null

                if (!needDownload) {
                    // A changed time window alone still counts as a change, so the schedule
                    // reloads.
                    if (existing.timeStart != pv.timeStart || existing.timeEnd != pv.timeEnd) synced = true
                    newManifest[pv.id] = existing.copy(orderIndex = pv.orderIndex, timeStart = pv.timeStart, timeEnd = pv.timeEnd)
                    continue
                }

                // Reuse a local file with the same hash stored under another id, unless this pass
                // already placed that id.
                val reuseEntry = currentManifest.values.find {
                    it.id != pv.id && it.id !in newManifest && it.fileHash == pv.fileHash && File(it.localPath).exists()
                }
                if (reuseEntry != null) {
                    val reusePath = if (reuseEntry.localPath != target.absolutePath) {
                        // If the rename fails, the entry keeps pointing at the old path.
                        val stored = runCatching { File(reuseEntry.localPath).renameTo(target) }.getOrDefault(false)
                        if (stored) target.absolutePath else reuseEntry.localPath
                    } else {
                        target.absolutePath
                    }
                    // A pending USB upload keeps its file name as usbName and is marked as uploaded.
                    val keepUsb = reuseEntry.usbName
                        ?: if (reuseEntry.status == "pending_upload") reuseEntry.filename else null
                    val keepDone = if (reuseEntry.status == "pending_upload") "done" else reuseEntry.upload
                    // The arguments are positional and follow the constructor order of
                    // ManifestEntry, so reordering its fields would shift these values silently.
                    newManifest[pv.id] = reuseEntry.copy(
                        pv.id, reuseEntry.fileHash, pv.filename, reusePath,
                        pv.orderIndex, null, null, null, "synced",
                        pv.timeStart,
                        pv.timeEnd,
                        keepUsb,
                        keepDone,
                    )
                    if (reuseEntry.status == "pending_upload" || reuseEntry.usbName != null) {
                        UsbBlocks.markKnown(context, pv.fileHash)
                    }
                    // Dropping the reused entry from currentManifest keeps the cleanup loop below
                    // from deleting the file now owned by pv.id, and stops a later video with the
                    // same hash from claiming it again.
                    currentManifest.remove(reuseEntry.id)
                    synced = true
                    continue
                }

                val url = if (pv.url.startsWith("http")) pv.url else "${ApiConfig.BASE_URL}${pv.url}"
                videoProcessed += 1
                // videoTotal leaves out damaged copies that are downloaded again, so the clamp
                // keeps done at or below total, and total at least 1. Example: total 2 with a
                // third re-download still sends "2/2".
                progress = Pair(minOf(videoProcessed, videoTotal), maxOf(videoTotal, 1))
                // Makes room for the given number of bytes still to download; records low space on failure.
                val ensure: (Long) -> Boolean = { bytes: Long ->
                    val partLen = File(videosDir, target.name + ".tmp")
                        .let { t -> if (t.exists()) t.length() else 0L }
                    val ok = ensureSpace(context, videosDir, playlist, newManifest, bytes + partLen, partLen, "${target.absolutePath}.tmp")
                    if (!ok) {
                        val low = SpaceGuard.Low(
                            SpaceGuard.freeBytes(videosDir) / 1_048_576,
                            SpaceGuard.mb(SpaceGuard.need(bytes + partLen, partLen)),
                            pv.id,
                            pv.label ?: pv.filename,
                        )
                        needSpace = low
                        Log.w(TAG, "not enough space for ${pv.id}: free ${low.freeMb} MB, need ${low.needMb} MB")
                    }
                    ok
                }
                // With a known size the space is checked before downloading; otherwise
                // downloadFile() checks it from the response's content length.
                val remote = pv.size?.takeIf { it > 0 }
                val tmpFile = File(videosDir, target.name + ".tmp")
                val partOnDisk = if (tmpFile.exists()) tmpFile.length() else 0L
                // True means go ahead with the download. With an unknown size the check moves into
                // downloadFile(); when the .tmp already covers the known size no space is needed,
                // and a 416 reply then clears the .tmp.
                val hasRoom = remote == null || remote <= partOnDisk ||
                    ensure(remote - partOnDisk)
                if (hasRoom &&
                    downloadFile(url, target, expectedHash = pv.fileHash, ensureSpace = if (remote != null) null else ensure)
                ) {
                    val freshEntry = ManifestEntry(
                        id = pv.id, fileHash = pv.fileHash, filename = pv.filename,
                        localPath = target.absolutePath, orderIndex = pv.orderIndex,
                        timeStart = pv.timeStart,
                        timeEnd = pv.timeEnd,
                    )
                    newManifest[pv.id] = freshEntry
                    // Each finished download is stored at once, so it stays recorded if the pass
                    // ends early.
                    VideoManifestStore.update(context) { it[pv.id] = freshEntry }
                    // Only delete the old file after the new one is
                    // reliably committed. A failed download leaves
                    // the current playback file untouched.
                    if (existing != null) {
                        val old = File(existing.localPath)
                        if (old.exists() && old.absolutePath != target.absolutePath) {
                            old.delete()
                        }
                    }
                    // Playback learns of each new file as soon as it is committed, not only at the
                    // end of the pass.
                    PlaylistUpdateNotifier.notifyUpdated()
                    Integrity.redownloaded(pv.id, pv.fileHash)?.let {
                        val label = pv.label ?: pv.filename
                        DeviceInfo.setRedownloaded(context, label, pv.id, it)
                    }
                    synced = true
                } else {
                    // Download failed or skipped: keep the existing local file if there is one.
                    if (existing != null && File(existing.localPath).exists()) newManifest[pv.id] = existing
                }
            }

        if (fullProbe) Integrity.fullDone()

        for ((id, entry) in currentManifest) {
            if (id !in newManifest) {
                // Entries waiting for USB upload are kept with their files.
                if (entry.status == "pending_upload") {
                    newManifest[id] = entry
                    continue
                }
                File(entry.localPath).delete()
                synced = true
            }
        }

        // Remove orphan files not referenced by the manifest or by pending USB uploads;
        // .tmp files and files modified in the last 10 minutes are left alone.
        val usbPending = VideoManifestStore.load(context)
            .filter { it.key !in newManifest && it.value.status == "pending_upload" }
        val keep = (newManifest.values + usbPending.values).map { it.localPath }.toSet()
        // Example: at 12:00 a file last modified at 11:55 is kept, and one modified at 11:45 may
        // be deleted.
        val orphanCutoff = System.currentTimeMillis() - SpaceGuard.RECENT_MS
        videosDir.listFiles()?.forEach { f ->
            if (f.absolutePath in keep) return@forEach
            if (f.name.endsWith(".tmp")) return@forEach
            if (f.lastModified() >= orphanCutoff) return@forEach
            f.delete()
            synced = true
        }

        // Replace the stored manifest, keeping pending USB uploads added meanwhile.
        VideoManifestStore.update(context) { cur ->
            val recorded = cur.filter { it.key !in newManifest && it.value.status == "pending_upload" }
            cur.clear()
            cur.putAll(newManifest)
            cur.putAll(recorded)
        }
        if (synced) PlaylistUpdateNotifier.notifyUpdated()
        // Only the last shortfall of the pass is reported; low space is cleared only when no
        // download lacked room.
        needSpace?.let { SpaceGuard.setLow(context, it) } ?: SpaceGuard.clearLow(context)
    }

    /**
     * Makes room for a download of [size] bytes of which [have] are already on disk,
     * deleting local files that are not needed by the playlist, by [done] or by
     * pending USB uploads. [activeTmp] is the temp file of the running download.
     * Returns whether enough space is free afterwards.
     */
    private fun ensureSpace(
        context: Context,
        videosDir: File,
        playlist: PlaylistResponse,
        done: Map<String, ManifestEntry>,
        size: Long,
        have: Long,
        activeTmp: String,
    ): Boolean {
        // A file is protected when its id or hash is in the playlist, when it is a pending upload,
        // or when this pass has already placed it.
        val required = SpaceGuard.need(size, have)
        val free = SpaceGuard.freeBytes(videosDir)
        if (free >= required) return true

        val ids = playlist.videos.map { it.id }.toSet()
        val hashes = playlist.videos.map { it.fileHash }.toSet()
        val currentPlaylist = VideoManifestStore.load(context).values
            .filter {
                it.id in ids ||
                it.fileHash in hashes ||
                it.status == "pending_upload"
            }
        val keep = (currentPlaylist + done.values).map { it.localPath }.toSet()

        val order = SpaceGuard.freeUpOrder(
            SpaceGuard.list(videosDir), keep,
            playlist.videos.map { SpaceGuard.tmpName(it.id, it.filename) }.toSet(),
            activeTmp, System.currentTimeMillis(),
        )
        // Only the list of files to delete is used; success is judged by measuring free space
        // again afterwards.
        val (victims, _) = SpaceGuard.plan(free, required, order)

        if (victims.isNotEmpty()) {
            val n = SpaceGuard.delete(victims)
            Log.i(TAG, "low space: removed $n files not in playlist")
        }
        return SpaceGuard.freeBytes(videosDir) >= required
    }

    private fun sha256(file: File): String? =
        VideoManifestStore.sha256(file)

    /** Whether [file] resolves to an entry directly inside [dir]. */
    private fun isDirectChild(dir: File, file: File): Boolean =
        runCatching { file.canonicalFile.parentFile == dir.canonicalFile }.getOrDefault(false)

    /**
     * Downloads [url] into [targetFile] through a resumable .tmp file.
     * [ensureSpace] is asked for room from the response's content length before writing.
     */
    private fun downloadFile(
        url: String,
        targetFile: File,
        expectedHash: String? = null,
        ensureSpace: ((Long) -> Boolean)? = null,
    ): Boolean {
        val tmpFile = File(targetFile.parentFile, "${targetFile.name}.tmp")

        // A complete .tmp whose hash already matches is committed without downloading.
        val tmpExpected = expectedHash?.lowercase()?.takeIf { Regex("^[0-9a-f]{64}$").matches(it) }
        if (tmpExpected != null && tmpFile.exists() && tmpFile.length() > 0 &&
            sha256(tmpFile) == tmpExpected
        ) {
            // The target is deleted first, so the rename does not depend on whether renameTo
            // replaces an existing file.
            if (targetFile.exists()) targetFile.delete()
            if (tmpFile.renameTo(targetFile)) {
                VideoManifestStore.syncDir(targetFile.parentFile!!)
                return true
            }
        }
        // A partial .tmp's length becomes the resume offset.
        val partial = tmpFile.exists()
        val resumeOffset = if (partial) tmpFile.length() else 0L

        val request = Request.Builder()
            .url(url)
            .header("X-API-Key", ApiConfig.API_KEY)
            .get()
            .apply {
                if (resumeOffset > 0) header("Range", "bytes=$resumeOffset-")
            }
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // 416 means the resume offset lies beyond the file, so the .tmp is dropped and
                    // the next pass starts from zero.
                    if (response.code == 416) tmpFile.delete()
                    Log.w(TAG, "Download failed for $url: ${response.code}")
                    return false
                }
                val body = response.body ?: return false
                // Appending is safe only when the server answered the Range request with 206.
                val append = resumeOffset > 0 && response.code == 206

                if (ensureSpace != null) {
                    val len = body.contentLength()
                    // Either way ensure() receives the bytes still missing beyond the .tmp, and
                    // adds the .tmp length back. Example: a 40 MB .tmp with a 206 of 60 MB asks
                    // for 60; a 200 of 100 MB asks for 100 - 40 = 60. Both reserve 100 MB in
                    // total.
                    if (len > 0 && !ensureSpace(if (append) len else len - resumeOffset)) return false
                }

                // If the server ignored the Range header (responded 200 instead of
                // 206) or we have a stale/oversized .tmp, we must truncate and
                // start fresh. Otherwise appending would corrupt the file.
                if (!append && resumeOffset > 0) tmpFile.delete()

                FileOutputStream(tmpFile, append).use { out ->
                    body.byteStream().copyTo(out)
                    // Force the data to disk before the rename.
                    out.flush()
                    // fd.sync() forces the data to disk before the rename.
                    out.fd.sync()
                }
                if (tmpExpected != null) {
                    val actualHash = sha256(tmpFile)
                    if (actualHash != tmpExpected) {
                        Log.w(
                            TAG,
                            "hash mismatch for $url: ${actualHash?.take(12)} != ${tmpExpected.take(12)}",
                        )
                        // A mismatching .tmp is deleted so a later pass cannot resume from bad
                        // data.
                        tmpFile.delete()
                        return false
                    }
                }

                if (targetFile.exists()) targetFile.delete()
                if (!tmpFile.renameTo(targetFile)) return false
                // Sync the directory so the rename survives a power cut.
                VideoManifestStore.syncDir(targetFile.parentFile!!)
                true
            }
        } catch (e: IOException) {
            Log.w(TAG, "Error downloading $url", e)
            false
        }
    }

    private const val SYNC_INTERVAL_MS = 20_000L

    /** A control tick running longer than this is cancelled on the next start. */
    private const val CONTROL_STUCK_MS = 3 * 60_000L
    /** Thresholds for resetting pairing after repeated 401 responses. */
    private const val AUTH_FAILURES_TO_REPAIR = 3
    private const val AUTH_REPAIR_AFTER_MS = 30 * 60_000L

    /**
     * Pairing is reset only after at least [AUTH_FAILURES_TO_REPAIR] 401 responses
     * that have kept failing for at least [AUTH_REPAIR_AFTER_MS].
     */
    internal fun shouldRepair(count: Int, failingMs: () -> Long): Boolean =
        count >= AUTH_FAILURES_TO_REPAIR &&
            failingMs() >= AUTH_REPAIR_AFTER_MS

}
