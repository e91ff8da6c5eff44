/*
 * Watches the device's storage for folders that contain one of the marker directories, then
 * imports videos from them into the local video manifest, applies delete lists and can clear
 * device-owner status. Three triggers feed the same work: a media-mount broadcast receiver, a
 * 5-second poll, and a 10-second loop that walks the filesystem from "/". The poll and the
 * receiver also check removable StorageManager volumes. Every root that is found goes through
 * scanRoot, which holds one mutex, so deletions, imports, owner removal and config handling run in
 * that order and never interleave between triggers. Imported files are deduplicated by SHA-256,
 * checked against UsbBlocks and copied, and all outcomes reach the operator as text through the
 * rejected LiveData.
 */
package com.welbevia.player.usb

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welbevia.player.control.UsbBlocks
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.sync.PlaylistUpdateNotifier
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Импорт видео с USB‑носителей (или внутреннего welbevia/-папки).
 *
 * Ожидаемая структура:
 *   <root>/screenikum/incoming/        — добавление видео с флешки
 *   <root>/welbevia/incoming/         — добавление видео с флешки
 *   <root>/screenikum/udalit.txt       — какие видео убрать с приставки
 *   <root>/welbevia/udalit.txt        — то же
 *   <root>/welbevia/client.txt        — клиентский параметр; в Screenikum не применяется
 *   <root>/screenikum/remove-owner.txt — снять с приложения права владельца устройства
 *
 * Корнем считается папка, в которой лежит "screenikum" или "welbevia". Сканируются
 *   1) все доступные StorageManager тома,
 *   2) обход файлового дерева от "/".
 */
object UsbImportManager {

    private const val TAG = "UsbImportManager"
    private const val SAAS_BUILD = true

    /**
     * Paths relative to a found root; each one that exists as a directory is scanned for videos.
     */
    private val INCOMING_SUBDIRS = listOf(
        "screenikum/incoming",
        "welbevia/incoming"
    )
    /**
     * Delete lists are processed before incoming folders, so a listed name that is still waiting
     * in incoming is marked removed before the import step could take it.
     */
    private val DELETE_FILES = listOf(
        "screenikum/udalit.txt",
        "welbevia/udalit.txt"
    )
    /**
     * Only its presence matters here, because applyClientConfig just logs it.
     */
    private const val CONFIG_FILE = "welbevia/client.txt"
    /**
     * The file's content is never read; its existence alone triggers removeDeviceOwner.
     */
    private const val REMOVE_OWNER_FILE = "screenikum/remove-owner.txt"

    /** Срок показа импортированного ролика, в днях от даты импорта. */
    private const val IMPORT_PERIOD_DAYS = 30

    /**
     * Compared against the lowercased extension, so "CLIP.MP4" qualifies.
     */
    private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi")

    private const val POLL_INTERVAL_MS = 5_000L
    private const val DIRECT_SCAN_INTERVAL_MS = 10_000L
    /**
     * Bounds for the walk from "/": depth counts directory levels below "/".
     */
    private const val MAX_SEARCH_DEPTH = 8
    /**
     * The count is checked before it is incremented, so a single walk can list at most 6,001
     * directories.
     */
    private const val MAX_DIRS_VISITED = 6_000
    /**
     * SupervisorJob keeps one failed loop or receiver job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var receiver: BroadcastReceiver? = null
    private var pollJob: Job? = null
    private var directScanJob: Job? = null
    @Volatile private var cachedUsbRoot: File? = null
    @Volatile private var onClientConfigApplied: (() -> Unit)? = null

    /**
     * Serializes scanRoot across the scan loop, the poll loop and the mount receiver, which all
     * run on Dispatchers.IO.
     */
    private val importMutex = Mutex()
    /**
     * Path to "path:mtime:length"; a delete list is applied again only after one of these changes.
     */
    private val deleteKeys = mutableMapOf<String, String>()
    /**
     * Path to (mtime, hex hash); an entry stays valid while the file's mtime is unchanged.
     */
    private val hashCache = mutableMapOf<String, Pair<Long, String>>()
    /**
     * Path to mtime of a file that failed the format check; that file is skipped until its mtime
     * changes.
     */
    private val rejectedFiles = mutableMapOf<String, Long>()
    /**
     * Written with postValue because every writer runs off the main thread.
     */
    private val _rejected = MutableLiveData<String>()
    /** Подсказка оператору: что произошло с файлами на флешке. */
    val rejected: LiveData<String> get() = _rejected
    /**
     * Matched against canonical paths as an exact path or a prefix plus "/", so "/data/media" is
     * skipped but "/database" is not.
     */
    private val EXCLUDED_SEARCH_PATHS = setOf("/proc", "/sys", "/dev", "/acct", "/cache", "/system", "/config", "/data")

    /**
     * Uses the application context, so the receiver and loops do not hold on to an Activity;
     * calling start again adds no second receiver or loop while the first ones are active.
     */
    fun start(context: Context) {
        val app = context.applicationContext
        registerMountReceiver(app)
        startDirectStorageScanLoop(app)
        startPolling(app)
    }

    // --- Детектирование ---------------------------------------------------------------------

    private fun startDirectStorageScanLoop(context: Context) {
        // A second start call leaves the running loop in place.
        if (directScanJob?.isActive == true) return
        directScanJob = scope.launch {
            while (isActive) {
                scanKnownStorageRoots(context)
                delay(DIRECT_SCAN_INTERVAL_MS)
            }
        }
    }

    /**
     * A root counts as valid if any incoming directory, delete list, config file or owner file is
     * present; filesystem errors count as absent.
     */
    private fun hasWelbeviaMarker(root: File): Boolean = try {
        INCOMING_SUBDIRS.any { File(root, it).isDirectory } ||
            DELETE_FILES.any { File(root, it).isFile } ||
            File(root, CONFIG_FILE).isFile ||
            File(root, REMOVE_OWNER_FILE).isFile
    } catch (e: Exception) { false }

    /**
     * Reuses the cached root while it still has markers; otherwise it walks the whole tree and
     * caches what it finds.
     */
    private suspend fun scanKnownStorageRoots(context: Context) {
        // Если корень уже найден раньше - сфокусируемся на нём, не сканируем всё дерево.
        val cached = cachedUsbRoot
        // While a cached root is valid the full walk is skipped, so this loop looks at no other
        // root; only the poll and the mount receiver also scan StorageManager volumes.
        if (cached != null && hasWelbeviaMarker(cached)) {
            scanRoot(context, cached)
            return
        } else {
            // Кэшированный корень больше не содержит маркеров - сбросить
            cachedUsbRoot = null
        }

        // Обход всего файлового дерева приставки
        val foundDirs = mutableListOf<File>()
        // Canonical paths resolve symlinks, so a directory reachable through several links, or a
        // link cycle, is visited only once.
        val visitedCanonicalPaths = mutableSetOf<String>()
        var totalDirsChecked = 0

        fun walk(dir: File, depth: Int) {
            if (totalDirsChecked > MAX_DIRS_VISITED || depth > MAX_SEARCH_DEPTH) return

            // A directory whose canonical path cannot be resolved is skipped along with its
            // subtree.
            val canonical = try { dir.canonicalPath } catch (e: Exception) { return }
            if (EXCLUDED_SEARCH_PATHS.any { canonical == it || canonical.startsWith("$it/") }) return
            // add returns false for a path that was already seen.
            if (!visitedCanonicalPaths.add(canonical)) return

            totalDirsChecked++
            var children: Array<File>? = null
            try {
                children = dir.listFiles()
            } catch (e: Exception) {
                 return
            }

            // listFiles returns null for unreadable entries or non-directories.
            if (children == null) return

            for (child in children) {
                if (!child.isDirectory) continue
                // The parent of a marker directory is the root, and the marker directory itself is
                // not descended into. A directory that holds both markers is added twice, and the
                // second scanRoot mostly hits the caches.
                if (child.name in MARKER_DIRS) {
                    foundDirs.add(dir) // Добавляем родительский корень
                } else {
                    walk(child, depth + 1)
                }
            }
        }

        try {
            walk(File("/"), 0)
        } catch (e: Exception) {
             Log.w(TAG, "Filesystem search for welbevia folder failed", e)
        }

        if (foundDirs.isEmpty()) {
             Log.d(TAG, "No 'welbevia' folder found ($totalDirsChecked dirs scanned)")
        }

        // Every root found is scanned, but the cache ends up holding only the last one, and the
        // next pass focuses on that root.
        for (root in foundDirs) {
            scanRoot(context, root)
            cachedUsbRoot = root // Кэшируем найденный корень
        }
    }

    private val MARKER_DIRS: Set<String> = setOf("screenikum", "welbevia")

    private fun registerMountReceiver(context: Context) {
        if (receiver != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            // ACTION_MEDIA_MOUNTED broadcasts carry a file: URI, so the filter needs this scheme
            // to match them at all.
            addDataScheme("file")
        }
        val br = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // The scan is launched on the IO scope so onReceive returns at once; it uses the
                // application context captured at registration rather than ctx.
                scope.launch {
                    scanKnownStorageRoots(context)
                    scanRemovableVolumes(context)
                }
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and this app.
        ContextCompat.registerReceiver(context, br, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = br
    }

    private fun startPolling(context: Context) {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                scanKnownStorageRoots(context)
                scanRemovableVolumes(context)
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Сканирует все доступные накопители через StorageManager. */
    private suspend fun scanRemovableVolumes(context: Context) {
        // StorageManager.getStorageVolumes exists only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager ?: return
            for (volume in sm.storageVolumes) {
                // The primary volume is internal storage, which the filesystem walk already
                // covers.
                if (volume.isPrimary) continue   // встроенную память не сканируем
                val path = volumePath(volume) ?: continue
                scanRoot(context, path)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enumerate storage volumes", e)
        }
    }

    /**
     * Resolves a volume's mount directory, or null if it is unknown.
     */
    private fun volumePath(volume: StorageVolume): File? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ getDirectory is used; if it returns null, for example for an unmounted
            // volume, the code falls through to reflection.
            volume.directory?.let { return it }
        }
        return try {
            // Before API 30 the path is only reachable through the non-public getPath method,
            // called by reflection; any failure yields null.
            val m = StorageVolume::class.java.getMethod("getPath")
            val p = m.invoke(volume) as? String ?: return null
            File(p)
        } catch (e: Exception) {
            null
        }
    }

    // --- Сканирование и действия ---------------------------------------------

    private fun removeDeviceOwner(context: Context) {
        // The owner status is cleared only if this package is currently the device owner, so the
        // file has no effect otherwise.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            dpm.clearDeviceOwnerApp(context.packageName)
            Log.i(TAG, "device owner removed by USB file")
        }
    }

    /**
     * Only SecurityException is handled here; importFile catches its own errors per file, so one
     * bad file does not stop the rest.
     */
    private suspend fun scanRoot(context: Context, root: File) = importMutex.withLock {
        try {
            // 1) команды удаления
            for (rel in DELETE_FILES) {
                val f = File(root, rel)
                if (f.isFile) {
                    applyDeleteFile(context, f)
                }
            }

            // 2) папки доставки видео с флешки
            for (subdir in INCOMING_SUBDIRS) {
                val incoming = File(root, subdir)
                if (!incoming.isDirectory) continue

                // A missing or unreadable incoming folder gives an empty array instead of null.
                val files = (incoming.listFiles { file ->
                    file.isFile && file.extension.lowercase(Locale.US) in VIDEO_EXTENSIONS
                } ?: emptyArray())

                // Сканировать по времени изменения (от самых старых к новым)
                val sorted = files.sortedBy { it.lastModified() }
                // Files are imported oldest mtime first, each through the same dedup and block
                // checks.
                for (file in sorted) {
                    importFile(context, file)
                }
            }

            // 3) файл снятия прав владельца устройства
            if (File(root, REMOVE_OWNER_FILE).isFile) {
                removeDeviceOwner(context)
            }

            // 4) клиентские настройки
            val configFile = File(root, CONFIG_FILE)
            if (configFile.isFile) applyClientConfig(context, configFile)
        } catch (e: SecurityException) {
            Log.w(TAG, "No access to $root", e)
        }
    }

    private fun applyClientConfig(context: Context, file: File) {
        Log.i(TAG, "client.txt ignored in Screenikum build: ${file.absolutePath}")
    }

    /**
     * Принять один файл с флешки: проверить формат, хэш, блокировки и скопировать
     * в локальное хранилище с записью в манифест.
     */
    private fun importFile(context: Context, file: File) {
        try {
            // A file rejected earlier and not modified since is skipped before any hashing.
            if (rejectedFiles[file.absolutePath] == file.lastModified()) return
            // Сначала проверяем формат — до хэширования
            UsbFormatCheck.problem(file)?.let { reason ->
                rejectedFiles[file.absolutePath] = file.lastModified()
                Log.w(TAG, "USB video '${file.name}' rejected: $reason")
                _rejected.postValue(
                    "Ролик с флешки «${file.name}» не добавлен — $reason. Приведите в соответствие и загрузите снова."
                )
                return
            }
            // If hashing fails, nothing is recorded, so the file is tried again on the next pass.
            val hash = hashOf(file) ?: return
            // Такой ролик уже есть в манифесте
            if (VideoManifestStore.load(context)
                    .values.any { it.fileHash == hash }
            ) return
            // Duplicates are found by content hash, so a renamed copy of a video already in the
            // manifest is not imported again. The block checks come in order: a server block wins
            // over a delete-list removal, which wins over the "known" state.
            val status = when {
                UsbBlocks.isServerBlocked(context, hash) -> "удалён в кабинете"
                UsbBlocks.isRemoved(context, hash) -> "удалён файлом udalit.txt"
                UsbBlocks.isKnown(context, hash) -> "снят с этого экрана в кабинете"
                else -> null
            }
            if (status != null) {
                // Подсказка появляется один раз на файл (пока не изменится его mtime).
                if (noticed[file.absolutePath] != file.lastModified()) {
                    // Kept apart from rejectedFiles, so a blocked file is still checked each pass
                    // (cheap thanks to hashCache) but shown to the operator only once per mtime.
                    noticed[file.absolutePath] = file.lastModified()
                    _rejected.postValue(
                        "Ролик «${file.name}» $status — уберите файл из папки incoming на флешке."
                    )
                }
                return
            }
            val dir = VideoManifestStore.videosDir(context)
            // The "local_" prefix is what applyDeleteFile uses to find USB-imported entries. The
            // random id in the stored name keeps two imports with the same file name apart.
            val id = "local_" + UUID.randomUUID()
            val stored = File(dir, "${id}_${file.name}")
            file.copyTo(stored, overwrite = true)

            val now = Calendar.getInstance()
            val createdAt = formatDate(now)
            // DAY_OF_YEAR addition rolls over month and year boundaries; day 350 plus 30 lands in
            // early next year.
            now.add(Calendar.DAY_OF_YEAR, IMPORT_PERIOD_DAYS)
            val endDate = formatDate(now)
            // The entry is written with status "pending_upload" and the original name in filename.
            VideoManifestStore.update(context) { manifest ->
                manifest[id] = ManifestEntry(
                    id = id,
                    localPath = stored.absolutePath,
                    filename = file.name,
                    startDate = createdAt,
                    endDate = endDate,
                    updatedAt = createdAt,
                    fileHash = hash,
                    status = "pending_upload"
                )
            }
            Log.i(TAG, "Imported USB video '${file.name}' as $id")
            PlaylistUpdateNotifier.notifyUpdated()
        } catch (e: Exception) {
            // The file is not recorded on failure, so the next pass retries it.
            Log.e(TAG, "Failed to import ${file.absolutePath}", e)
        }
    }

    /**
     * Формат **udalit.txt**: по одному **«Имя файла»** на строку; «все»/«всё»/«all» — удалить
     * все ролики с флешки. Пустые строки и строки с «#» пропускаются.
     */
    private fun applyDeleteFile(context: Context, f: File) {
        val key = "${f.absolutePath}:${f.lastModified()}:${f.length()}"
        // The same key means the list is unchanged since it was last applied.
        if (deleteKeys[f.absolutePath] == key) return

        val names = try {
            f.readText(Charsets.UTF_8)
                .removePrefix("\uFEFF")
                .lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
        } catch (e: Exception) {
            Log.w(TAG, "udalit.txt unreadable", e)
            return
        }
        // The key is stored only after a successful read, so an unreadable list is retried; an
        // empty list is recorded and ignored until it changes.
        deleteKeys[f.absolutePath] = key

        if (names.isEmpty()) return

        // A single "all" word (any case, e.g. "ВСЕ") switches to removing every USB entry, and the
        // other names are then ignored.
        val all = names.any { it.lowercase(Locale.ROOT) in ALL_WORDS }
        val matched = mutableListOf<String>()
        val unknown = mutableListOf<String>()

        VideoManifestStore.update(context) { manifest ->
            // Ролики с флешки хранятся под id "local_..."
            val usbIds = manifest.keys.filter { it.startsWith("local_") }
            if (all) {
                for (id in usbIds) {
                    val entry = manifest.remove(id) ?: continue
                    File(entry.localPath).delete()
                    // The hash goes to UsbBlocks so the same content is refused if it reappears in
                    // incoming; the last argument says whether the entry had been uploaded.
                    UsbBlocks.markRemoved(context, entry.fileHash, entry.usbName ?: entry.filename, entry.upload == "done")
                    matched.add(entry.usbName ?: entry.filename)
                }
            } else {
                for (name in names) {
                    // Names match usbName, or filename if that is null, ignoring case. Each line
                    // removes at most one entry, so two "a.mp4" lines remove two entries with that
                    // name, and a third such line is reported as not found.
                    val id = usbIds.firstOrNull { key ->
                        val entry = manifest[key] ?: return@firstOrNull false
                        (entry.usbName ?: entry.filename).equals(name, ignoreCase = true)
                    }
                    val entry = id?.let { manifest.remove(it) }
                    if (entry == null) {
                        unknown.add(name)
                        continue
                    }
                    File(entry.localPath).delete()
                    UsbBlocks.markRemoved(context, entry.fileHash, entry.usbName ?: entry.filename, entry.upload == "done")
                    matched.add(name)
                }
            }
        }

        // Named videos still waiting in incoming are recorded as removed, so the import that
        // follows does not take them.
        for (name in unknown) INCOMING_SUBDIRS.firstNotNullOfOrNull { dir ->
            File(f.parentFile?.parentFile, dir).listFiles()?.firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) }
        }?.let(::hashOf)?.let { UsbBlocks.markRemoved(context, it, name, false) }

        // Builds the operator message from matched and unknown names; in "all" mode with nothing
        // matched it adds that there are no USB videos.
        val parts = buildString {
            append(if (matched.isEmpty()) "udalit.txt: ничего не удалено." else "Удалено с приставки по udalit.txt: ${matched.joinToString(", ")}.")
            if (unknown.isNotEmpty()) append(" Не найдено: ${unknown.joinToString(", ")}.")
            if (all && matched.isEmpty()) append(" Роликов с флешки на приставке нет.")
        }
        _rejected.postValue(parts)
        // The playlist is notified only if the manifest actually lost an entry.
        if (matched.isNotEmpty()) PlaylistUpdateNotifier.notifyUpdated()
        Log.i(TAG, parts)
    }

    /** Убирает заблокированный в кабинете ролик из манифеста и с диска и сообщает оператору. */
    fun dropBlocked(context: Context, e: ManifestEntry) {
        // Public entry point: removes the entry, deletes its local file, shows a notice and
        // notifies the playlist.
        VideoManifestStore.update(context) { manifest ->
            manifest.remove(e.id)
        }
        File(e.localPath).delete()
        _rejected.postValue(
            "Ролик «${e.usbName ?: e.filename}» удалён в кабинете — уберите файл из папки incoming на флешке."
        )
        PlaylistUpdateNotifier.notifyUpdated()
    }

    private val noticed = mutableMapOf<String, Long>()
    /**
     * Compared after lowercasing with Locale.ROOT.
     */
    private val ALL_WORDS = setOf("все", "всё", "all")

    // --- Отпечатки ---------------------------------------------------------

    /** SHA-256 файла; результат кэшируется по пути и времени изменения. */
    private fun hashOf(file: File): String? {
        // The cache is keyed by absolute path and checked against the current mtime, so an edited
        // file is hashed again.
        val key = file.absolutePath
        val cached = hashCache[key]
        if (cached != null && cached.first == file.lastModified()) return cached.second
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    // read returns -1 at end of file; the loop stops on any count that is not
                    // positive.
                    val n = input.read(buf)
                    if (n > 0) {
                        md.update(buf, 0, n)
                    } else break
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            val hash = md.digest().joinToString("") { b -> "%02x".format(b) }
            hashCache[key] = file.lastModified() to hash
            hash
        } catch (e: Exception) {
            Log.w(TAG, "Failed to hash ${file.absolutePath}", e)
            null
        }
    }

    // --- Вспомогательные ---------------------------------------------------

    private fun formatDate(cal: Calendar): String {
        // A new formatter on each call keeps threads from sharing SimpleDateFormat, which is not
        // thread-safe; Locale.US keeps the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(cal.time)
    }

    /** Регистрирует callback на применение клиентских настроек. */
    fun setOnClientConfigAppliedListener(listener: (() -> Unit)?) {
        // The listener is only stored; null clears it.
        onClientConfigApplied = listener
    }
}
