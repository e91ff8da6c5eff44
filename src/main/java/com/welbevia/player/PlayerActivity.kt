/*
 * Runs the player's one screen: an ExoPlayer loops over the manifest's local videos that fit the
 * server clock's minute and date, placed in the output area's zone and beside the banner, with the
 * pairing code, notices, update prompt and overlay hint drawn over it. onCreate wires the player
 * listeners and LiveData observers, and starts a loop that wakes at each server-clock minute; most
 * events end up calling reloadPlaylist or layoutStage. The playing list matches the player's items
 * index for index, so each lookup by currentMediaItemIndex goes through it. Play errors go to
 * PlayErrors, which picks delete, skip, retry or move on, and pair runs in pairingJob until the
 * backend answers paired.
 */
package com.welbevia.player

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.AspectRatioFrameLayout
import com.welbevia.player.banner.BannerGeometry
import com.welbevia.player.banner.BannerState
import com.welbevia.player.control.CommandCenter
import com.welbevia.player.control.DeviceInfo
import com.welbevia.player.control.PlayErrors
import com.welbevia.player.control.PlayerConfig
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.control.ServerClock
import com.welbevia.player.control.Snapshot
import com.welbevia.player.databinding.ActivityPlayerBinding
import com.welbevia.player.display.Frame
import com.welbevia.player.display.OutputArea
import com.welbevia.player.display.Placement
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.pairing.PairingManager
import com.welbevia.player.storage.HardwareId
import com.welbevia.player.storage.Integrity
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.Prefs
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.sync.PairingResetNotifier
import com.welbevia.player.sync.PlaylistUpdateNotifier
import com.welbevia.player.sync.SyncManager
import com.welbevia.player.sync.SyncScheduler
import com.welbevia.player.update.UpdateManager
import com.welbevia.player.usb.UsbImportManager
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The player's one screen: the pairing code until the device is paired, and the local videos. */
class PlayerActivity : ComponentActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * At most one pairing loop runs: restartPairing cancels this job before it launches the next
     * one.
     */
    private var pairingJob: Job? = null
    /**
     * Built in onCreate and released in onDestroy, so it must not be touched before onCreate or
     * after onDestroy.
     */
    internal lateinit var player: ExoPlayer
    /** The entries in the player, in its order. */
    private var playing: List<ManifestEntry> = emptyList()
    /** Files skipped as broken ("path:mtime"), ids that failed before, paths that ended early before. */
    private val broken = mutableSetOf<String>()
    /**
     * Ids that have already hit a play error; add returns false on the second error, which tells
     * PlayErrors.decide that the error is a repeat.
     */
    private val failed = mutableSetOf<String>()
    /**
     * Paths already seen ending early; a second early end of the same path makes markSuspect's
     * last argument true.
     */
    private val endedEarly = mutableSetOf<String>()
    /**
     * One hide timer per view, so showFor can cancel the old timer when the view is shown again.
     */
    private val notices = mutableMapOf<View, Job>()
    /**
     * The pending tint read for the current layout; every layout cancels it, so a late result for
     * an older video cannot paint the stage.
     */
    private var tintJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Repeat-all makes the items loop; reloadPlaylist keeps their order equal to playing.
        player = ExoPlayer.Builder(this).build().apply {
            repeatMode = Player.REPEAT_MODE_ALL
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) = onPlayError(error)
                override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                    // Relayout on each item change, because the new video's size and tint can move
                    // the video's rect and colour the stage.
                    playing.getOrNull(currentMediaItemIndex)?.let { Log.i(TAG, "playing ${it.id} ${it.usbName ?: it.filename}") }
                    layoutStage()
                }
                override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                    // Only an automatic move to the next item means the old item played to its
                    // end; seeks and removals also cause discontinuities and are ignored here.
                    if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) return
                    // The old item's window gives its duration. With positionMs 40 000 and
                    // durationMs 60 000, markIfEndedEarly lets Integrity judge whether that gap
                    // counts as early.
                    val window = currentTimeline.getWindow(old.mediaItemIndex, Timeline.Window())
                    playing.getOrNull(old.mediaItemIndex)?.let { markIfEndedEarly(it, old.positionMs, window.durationMs) }
                }
            })
        }
        player.addAnalyticsListener(object : AnalyticsListener {
            // A new video size arrives here, so a FIT rect beside the banner can be worked out
            // again from player.videoFormat.
            override fun onVideoInputFormatChanged(t: AnalyticsListener.EventTime, f: Format, r: DecoderReuseEvaluation?) = layoutStage()
        })
        // Relayout only when the root's size changed; layoutStage itself changes children's layout
        // params, which lays the root out again without a size change.
        binding.root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) layoutStage()
        }
        // The stored banner shows at once; the observer below replaces it on each change and
        // relays out.
        binding.bannerView.banner = BannerState.load(this)
        BannerState.banner.observe(this) { binding.bannerView.banner = it; layoutStage() }
        // The overlay is visible exactly while an offer is posted; a null offer hides it.
        UpdateManager.offer.observe(this) { offer ->
            offer?.let { binding.updateText.text = getString(R.string.update_available, it.version) }
            binding.updateOverlay.visibility = if (offer == null) View.GONE else View.VISIBLE
        }
        binding.updateNow.setOnClickListener {
            // Hides the overlay before installing. A silent offer installs on the IO dispatcher,
            // and any other goes through the system dialog.
            val offer = UpdateManager.offer.value ?: return@setOnClickListener
            binding.updateOverlay.visibility = View.GONE
            if (offer.silent) lifecycleScope.launch(Dispatchers.IO) { installUpdateSilently(offer) }
            else UpdateManager.installWithDialog(this, offer.apk)
        }
        binding.updateLater.setOnClickListener { UpdateManager.dismissOffer() }
        // The grant is tried off the main thread first, and the hint appears only when that fails.
        if (OverlayPermission.isNeeded(this)) lifecycleScope.launch {
            if (!withContext(Dispatchers.IO) { overlayGrant() }) binding.overlayHint.visibility = View.VISIBLE
        }
        binding.overlayOpen.setOnClickListener {
            // When openSettings returns false the hint stays up and its text switches to the
            // manual steps.
            if (OverlayPermission.openSettings(this)) binding.overlayHint.visibility = View.GONE
            else binding.overlayText.setText(R.string.overlay_manual)
        }
        binding.overlayLater.setOnClickListener { binding.overlayHint.visibility = View.GONE }
        UsbImportManager.start(this)
        // observeNew, so that a rejection or command posted before this activity existed (for
        // example before a recreate) is not handled again.
        UsbImportManager.rejected.observeNew { showNotice(binding.usbNotice, it) }
        CommandCenter.events.observeNew { onCommand(it) }
        PlaylistUpdateNotifier.updated.observe(this) { reloadPlaylist() }
        RemoteConfig.config.observe(this) { applyConfig() }
        // The first load happens at once; the minute loop below handles later changes.
        reloadPlaylist()
        applyConfig()
        // Time windows, quiet hours and the black screen follow the server clock's minute.
        lifecycleScope.launch {
            while (true) {
                // Sleeps to the next whole minute of server time. At now % 60 000 = 15 000 it
                // waits 45 000 ms, so each pass runs just after the minute turns.
                delay(60_000 - ServerClock.now() % 60_000)
                reloadPlaylist()
                applyConfig()
            }
        }

        // Without both a device token and a location code, the full-screen code shows; otherwise
        // periodic sync starts.
        if (Prefs.getDeviceToken(this) == null || Prefs.getLocationCode(this) == null) restartPairing(true)
        else SyncManager.startPeriodicSync(this)
        PairingResetNotifier.reset.observeNew { lifecycleScope.launch { restartPairing() } }
    }

    /** Only what is posted from now on: LiveData hands a new observer its last value too, meant for an older screen. */
    private fun <T> LiveData<T>.observeNew(onValue: (T) -> Unit) {
        // The value present when the observer subscribes, which LiveData replays first.
        val last = value
        // Compared by identity: the replayed value is dropped, and a later post of that same
        // instance would be dropped too.
        observe(this@PlayerActivity) { if (it !== last) onValue(it) }
    }

    override fun onDestroy() {
        // The player is released before super so it stops playing while its views still exist.
        player.release()
        super.onDestroy()
    }

    /**
     * The local videos that may play now, in order; a video that stays keeps playing. The waiting
     * text tells whether nothing is local or nothing fits now.
     */
    private fun reloadPlaylist() {
        val local = localVideos()
        // Both the minute and the date come from the server clock in the server's zone. yyyy-MM-dd
        // strings sort like dates, so fitsNow can compare them as text.
        val minute = ServerClock.minuteOfDay(this)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = ServerClock.zone(this@PlayerActivity) }
            .format(Date(ServerClock.now()))
        // Sorted by ManifestOrderComparator, then kept if they fit this minute and date and their
        // current file version (path plus mtime) is not marked broken.
        val now = local.sortedWith(ManifestOrderComparator).filter { fitsNow(it, minute, today) && brokenKey(it) !in broken }
        // The text tells "no local files at all" apart from "files exist but none fit now"; it is
        // shown only while now is empty.
        binding.waitingText.setText(if (local.isEmpty()) R.string.waiting_for_videos else R.string.no_videos_for_time)
        binding.waitingText.visibility = if (now.isEmpty()) View.VISIBLE else View.GONE
        // Same ids and paths in the same order: the player is left untouched and keeps playing.
        if (now.map { it.id to it.localPath } == playing.map { it.id to it.localPath }) return
        val items = now.map { MediaItem.Builder().setMediaId(it.id).setUri(Uri.fromFile(File(it.localPath))).build() }
        val current = playing.getOrNull(player.currentMediaItemIndex)
        // Where the current entry sits in the new list; -1 when it left the list or nothing was
        // playing.
        val keep = now.indexOfFirst { it.id == current?.id && it.localPath == current.localPath }
        playing = now
        // When the current video stays and the player is active, only its neighbours are swapped,
        // so it plays on uninterrupted. Example: old [A,B,C] playing B, new [D,B], keep 1: C and A
        // are removed, D is added before B, and nothing after.
        if (keep >= 0 && player.playbackState != Player.STATE_IDLE) {
            val index = player.currentMediaItemIndex
            // The tail is removed first, so index still points at the current item when the head
            // is removed.
            player.removeMediaItems(index + 1, player.mediaItemCount)
            player.removeMediaItems(0, index)
            // Inserting keep items at 0 moves the current item to index keep, matching playing.
            player.addMediaItems(0, items.subList(0, keep))
            player.addMediaItems(items.subList(keep + 1, items.size))
        } else if (items.isEmpty()) {
            player.clearMediaItems()
        } else {
            // A video that left the list is followed by the one that took its place.
            player.setMediaItems(items, player.currentMediaItemIndex % items.size, 0)
            // prepare is needed because this branch also runs when the player is idle.
            player.prepare()
        }
    }

    /** Inside its time window of the server clock's [minute] of day and, with dates (USB videos), between them. */
    private fun fitsNow(e: ManifestEntry, minute: Int, today: String): Boolean {
        val from = PlayerConfig.hm(e.timeStart)
        val to = PlayerConfig.hm(e.timeEnd)
        // The window applies only when both times parse; if either is missing or unparsable, the
        // entry has no time limit.
        if (from != null && to != null && !PlayerConfig.inRange(minute, from, to)) return false
        // Both date bounds are inclusive, and a null bound is open.
        return (e.startDate == null || e.startDate <= today) && (e.endDate == null || today <= e.endDate)
    }

    /**
     * The key includes lastModified, so a file replaced in place gets a new key and is tried
     * again; a missing file has mtime 0.
     */
    private fun brokenKey(e: ManifestEntry) = "${e.localPath}:${File(e.localPath).lastModified()}"

    /** Volume, quiet hours and the black screen from the remote config, for this minute. */
    private fun applyConfig() {
        // Layout comes first, because a config change can move or remove the output area.
        layoutStage()
        val cfg = RemoteConfig.get(this)
        val minute = ServerClock.minuteOfDay(this)
        // Volume runs 0 to 100, so 75 gives 0.75; quiet hours set it to 0 instead.
        player.volume = if (cfg.mutedAt(minute)) 0f else cfg.volume / 100f
        val black = cfg.blackAt(ServerClock.weekday(this), minute)
        binding.blackCover.visibility = if (black) View.VISIBLE else View.GONE
        // The black screen covers the view and pauses playback; once it ends, playWhenReady
        // resumes play.
        player.playWhenReady = !black
    }

    /** The output area's zone of the HDMI frame (null without a usable area), with the frame it is measured in. */
    private fun zone(info: OutputArea.DisplayInfo): Pair<Placement, Frame>? {
        // With no area configured there is no zone, and the stage fills the root.
        val area = RemoteConfig.get(this).area ?: return null
        val root = binding.root
        val frame = OutputArea.frame(area, info, root.width, root.height)
        // place may return null when the area gives no usable zone; the frame is kept with the
        // zone for the report and the test frame.
        return OutputArea.place(area, frame, root.width, root.height)?.let { it to frame }
    }

    /**
     * Puts the stage into the output area's zone (the whole screen without one) and the video into
     * the stage: beside the banner as its geometry says, else filling it as the area's fit says.
     * The zone goes into OutputArea for the report; the corner code sits in OutputArea.cornerBox.
     */
    private fun layoutStage() {
        val root = binding.root
        // Before the first layout the root has no size to place anything in; the size listener
        // calls again later.
        if (root.width == 0 || root.height == 0) return
        val area = RemoteConfig.get(this).area
        val info = OutputArea.displayInfo(this)
        val zone = zone(info)
        // The zone is published for the report; without a zone, all of these fall back to null or
        // false.
        OutputArea.applied = zone?.first?.hdmi
        OutputArea.clipped = zone?.first?.clipped ?: false
        OutputArea.surface = zone?.let { area?.surface }
        OutputArea.frameText = zone?.second?.let { "${it.w}×${it.h}" }
        OutputArea.frameSrc = zone?.second?.src
        val box = zone?.first
        // Without a zone the stage sits at 0,0 and fills the root.
        place(binding.stage, box?.left ?: 0, box?.top ?: 0, box?.width ?: MATCH_PARENT, box?.height ?: MATCH_PARENT)
        OutputArea.cornerBox(info, root.width, root.height)
            ?.let { place(binding.pairingCorner, it.left, it.top, it.width, it.height) }

        // The texture view is used only with a zone whose area asks for it; otherwise the default
        // view is used.
        val texture = zone != null && area?.surface == "texture"
        val video = if (texture) binding.playerViewTexture else binding.playerView
        val other = if (texture) binding.playerView else binding.playerViewTexture
        // The unused view is detached before the other is attached, so only one view holds the
        // player.
        other.player = null
        other.visibility = View.GONE
        video.player = player
        video.visibility = View.VISIBLE

        val banner = binding.bannerView.banner
        if (banner == null) {
            place(video, 0, 0, MATCH_PARENT, MATCH_PARENT)
            // Without a banner, the area's fit picks the resize mode, and anything other than crop
            // or stretch keeps the aspect.
            video.resizeMode = when (area?.fit) {
                "crop" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            // Cancelled so that a pending tint read cannot repaint the stage after it turns black.
            tintJob?.cancel()
            binding.stage.setBackgroundColor(Color.BLACK)
            return
        }
        // The banner geometry is worked out inside the zone's size, or the root's size without a
        // zone.
        val p = BannerGeometry.place(banner.layout, box?.width ?: root.width, box?.height ?: root.height, banner.geometry)
        val format = player.videoFormat
        // FIT narrows the bar's rect to the video's aspect once a size is known; before the first
        // format, or with a zero size, the rect is used as it is.
        val rect = if (p.mode == BannerGeometry.FIT && format != null && format.width > 0 && format.height > 0)
            BannerGeometry.fit(format.width, format.height, p.rect) else p.rect
        place(video, rect.l.roundToInt(), rect.t.roundToInt(), rect.w.roundToInt(), rect.h.roundToInt())
        // stretch is checked before CROP, so it wins when both apply.
        video.resizeMode = when {
            p.stretch -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            p.mode == BannerGeometry.CROP -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        tintJob?.cancel()
        val path = playing.getOrNull(player.currentMediaItemIndex)?.localPath
        // Without tint, or with no current entry, the space around the video stays black.
        if (!p.tint || path == null) { binding.stage.setBackgroundColor(Color.BLACK); return }
        // In mix mode the space beside the video takes the video's tint, read off the main thread.
        tintJob = lifecycleScope.launch {
            // The colour is read on the IO dispatcher and set back on the main thread; a null
            // result gives black.
            binding.stage.setBackgroundColor(withContext(Dispatchers.IO) { tintFromFile(path) } ?: Color.BLACK)
        }
    }

    private fun place(v: View, left: Int, top: Int, width: Int, height: Int) {
        // The cast requires a FrameLayout parent and fails for views under any other layout.
        val lp = v.layoutParams as FrameLayout.LayoutParams
        // Unchanged params return early, so repeated layoutStage calls do not request layout
        // again.
        if (lp.leftMargin == left && lp.topMargin == top && lp.width == width && lp.height == height) return
        lp.leftMargin = left; lp.topMargin = top; lp.width = width; lp.height = height
        // Top-start gravity makes the margins offsets from the parent's top-left corner.
        lp.gravity = Gravity.TOP or Gravity.START
        v.layoutParams = lp
    }

    private fun onCommand(e: CommandCenter.UiEvent) {
        // A command of the first sync can come before the first layout.
        if (binding.root.width == 0) { binding.root.postDelayed({ onCommand(e) }, 100); return }
        when (e.kind) {
            "show_code" -> Prefs.getPairingCode(this)?.let { showNotice(binding.codeNotice, getString(R.string.corner_code_label, it)) }
            "snapshot" -> {
                val b = binding
                // The visible video view is the one layoutStage attached.
                val video = if (b.playerViewTexture.visibility == View.VISIBLE) b.playerViewTexture else b.playerView
                // Only overlays shown right now are passed, so the capture matches what the screen
                // shows.
                val overlays = listOf(b.bannerView, b.blackCover, b.testFrame, b.waitingText, b.pairingText, b.pairingCorner,
                    b.codeNotice, b.usbNotice, b.overlayHint, b.updateOverlay).filter { it.isShown }
                // A null bitmap reports failed at once; otherwise the upload runs on the IO
                // dispatcher with the configured size in KB and the command's id.
                Snapshot.capture(b.root, video, overlays) { bmp ->
                    if (bmp == null) CommandCenter.setResult(applicationContext, e.id, "failed")
                    else lifecycleScope.launch(Dispatchers.IO) { uploadSnapshot(bmp, RemoteConfig.get(applicationContext).snapshotKb, 0, e.id) }
                }
            }
            "soft_restart" -> recreate()
            "test_frame" -> {
                // Without a usable zone the command does nothing.
                val (box, frame) = zone(OutputArea.displayInfo(this)) ?: return
                place(binding.testFrame, box.left, box.top, box.width, box.height)
                binding.testFrame.text = "${box.hdmi} · ${frame.w}×${frame.h} (${frame.src})"
                // The test frame reuses showFor, so a second command restarts its 15 s.
                showFor(binding.testFrame, TEST_FRAME_MS)
            }
        }
    }

    private fun onPlayError(error: PlaybackException) {
        // An error with no current entry is ignored.
        val entry = playing.getOrNull(player.currentMediaItemIndex) ?: return
        val file = File(entry.localPath)
        // The position at failure is also checked as an early end.
        markIfEndedEarly(entry, player.currentPosition, player.duration)
        // decide gets the error code, whether the file exists, whether the video lives only here
        // (pending upload or USB), whether this id failed before, and whether the device is
        // online.
        val action = PlayErrors.decide(error.errorCode, file.exists(),
            entry.status == "pending_upload" || entry.usbName != null, !failed.add(entry.id), PlayErrors.online(this))
        DeviceInfo.setPlayError(this, "${entry.usbName ?: entry.filename}: ${error.errorCodeName} → $action")
        when (action) {
            PlayErrors.Action.DELETE_AND_REDOWNLOAD -> {
                // The file and its manifest entry are removed, then a sync is triggered to
                // download it again, and the list is rebuilt without it.
                file.delete()
                VideoManifestStore.update(this) { it.remove(entry.id) }
                SyncScheduler.triggerImmediateSync(this)
                reloadPlaylist()
            }
            PlayErrors.Action.SKIP_BROKEN -> {
                // Marks this file version broken, so reloadPlaylist filters it out until the file
                // changes.
                broken += brokenKey(entry)
                showNotice(binding.usbNotice, getString(R.string.video_broken))
                reloadPlaylist()
            }
            PlayErrors.Action.RETRY_LATER -> lifecycleScope.launch {
                delay(PlayErrors.RETRY_MS)
                // Prepares again only if the player is still idle after the wait; a playlist
                // change in between may already have restarted it.
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
            }
            PlayErrors.Action.NONE -> {
                reloadPlaylist()
                // When the reload left the player idle with items, it moves on to the next item
                // and prepares.
                if (player.playbackState == Player.STATE_IDLE && player.mediaItemCount > 0) {
                    player.seekToNextMediaItem()
                    player.prepare()
                }
            }
        }
    }

    /** A video that stopped early is checked by the next sync; a second early end insists. */
    private fun markIfEndedEarly(e: ManifestEntry, playedMs: Long, durationMs: Long) {
        if (!Integrity.endedEarly(playedMs, durationMs)) return
        // add returns false for a path already seen, so a second early end passes true.
        Integrity.markSuspect(e.localPath, Integrity.earlyText(playedMs, durationMs), !endedEarly.add(e.localPath))
    }

    /** Shows [text] in [view] for some seconds. */
    private fun showNotice(view: TextView, text: String) {
        view.text = text
        showFor(view, NOTICE_MS)
    }

    /** Shows [view] for [ms]; showing it again restarts the time. */
    private fun showFor(view: View, ms: Long) {
        view.visibility = View.VISIBLE
        // The old timer is removed and cancelled before the new one is stored, so it cannot hide
        // the view early.
        notices.remove(view)?.cancel()
        notices[view] = lifecycleScope.launch { delay(ms); view.visibility = View.GONE }
    }

    /** Shows a new code, full screen or in the corner over playback, and pairs it with the backend. */
    internal fun restartPairing(fullScreen: Boolean) {
        pairingJob?.cancel()
        pairingJob = lifecycleScope.launch { pair(fullScreen) }
    }

    /**
     * True when any manifest entry's file is on disk, whatever its time window or broken state.
     */
    internal fun hasLocalContent(): Boolean = localVideos().isNotEmpty()

    /** The manifest's videos whose files exist. */
    private fun localVideos() = VideoManifestStore.load(this).values.filter { File(it.localPath).exists() }

    /** Registers the code, then polls its status until an operator pairs it; a rejected code is replaced. */
    private suspend fun pair(fullScreen: Boolean) {
        val deviceId = Prefs.getDeviceId(this)
        val hardwareId = HardwareId.get(this)
        var code = newPairingCode()
        var offline = false
        while (true) {
            // The code is shown before each registration attempt, with the no-server line when the
            // last attempt got no answer.
            showPairing(code, fullScreen, offline)
            val registered = PairingManager.registerCall(code, deviceId, hardwareId)
            // An http of -1 is treated as no answer from the server.
            offline = registered.http == -1
            if (registered.http != 200) {
                // A 4xx rejects the code, so a fresh code is drawn; other failures keep the code
                // and retry after 5 s.
                if (registered.http in 400..499) code = newPairingCode()
                delay(PAIRING_RETRY_MS)
                continue
            }
            // Registered: the offline line is cleared before polling.
            showPairing(code, fullScreen, false)
            while (true) {
                delay(PAIRING_POLL_MS)
                val status = PairingManager.statusCall(code, deviceId)
                val body = status.body
                // Paired only with status paired plus both a token and a location; a paired answer
                // missing either keeps polling.
                if (body?.status == "paired" && body.deviceToken != null && body.locationCode != null) {
                    onPaired(body.deviceToken, body.locationCode, code)
                    return
                }
                // A 4xx while polling draws a new code and breaks out to register it.
                if (status.http in 400..499) { code = newPairingCode(); break }
                offline = status.http == -1
                showPairing(code, fullScreen, offline)
            }
        }
    }

    private fun onPaired(token: String, locationCode: String, code: String) {
        // The token is applied before the rest is saved and sync starts; the saved code is what
        // show_code shows later.
        ApiConfig.applyDeviceToken(this, token)
        Prefs.setLocationCode(this, locationCode)
        Prefs.setPairingCode(this, code)
        binding.pairingText.visibility = View.GONE
        binding.pairingCorner.visibility = View.GONE
        SyncManager.startPeriodicSync(this)
    }

    private fun showPairing(code: String, fullScreen: Boolean, offline: Boolean) {
        val view = if (fullScreen) binding.pairingText else binding.pairingCorner
        val label = getString(if (fullScreen) R.string.pairing_code_label else R.string.corner_code_label, code)
        view.text = if (offline) label + "\n" + getString(R.string.no_server) else label
        view.visibility = View.VISIBLE
    }

    /**
     * Six digits with leading zeros: nextInt(1_000_000) gives 0 to 999 999, so 4 821 becomes
     * "004821".
     */
    private fun newPairingCode(): String = "%06d".format(random.nextInt(1_000_000))

    companion object {
        private const val TAG = "PlayerActivity"
        private const val PAIRING_RETRY_MS = 5_000L
        private const val PAIRING_POLL_MS = 3_000L
        private const val NOTICE_MS = 10_000L
        private const val TEST_FRAME_MS = 15_000L
        // One SecureRandom serves every pairing code.
        private val random = SecureRandom()
    }
}
