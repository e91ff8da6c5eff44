package com.welbevia.player.display

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.view.WindowManager
import java.io.File
import kotlin.math.roundToInt

/**
 * Izolovaný výpočet (zóna → Placement) i mutable stav.
 */
object OutputArea {

    private const val TAG = "OutputArea"

    // --- mutable stav tvorby videa ---
    @Volatile var frameSrc: String? = null
    @Volatile var frameText: String? = null
    @Volatile var applied: String? = null
    @Volatile var clipped: Boolean = false
    @Volatile var surface: String? = null

    // --- pure logika výpočtu ---

    data class DisplayInfo(
        val real: Pair<Int, Int>?,            // deklarovaný framebuffer (getRealSize)
        val mode: Pair<Int, Int>?,            // current HDMI mode (fyzický)
        val modes: List<String>,              // dedupované "WxH@Hz"
        val sysfs: String?                    // raw HDMI mode ze sysfs ("2160p59hz")
    )

    fun displayInfo(c: Context): DisplayInfo {
        val modes = mutableListOf<String>()
        var mode: Pair<Int, Int>? = null
        val real: Pair<Int, Int>? = try {
            val d = (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val p = Point(); d.getRealSize(p)
            val r = p.x to p.y
            // A separate try, so a failed mode query keeps the real size; below API 23, mode stays
            // null and modes stays empty.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    d.mode?.let { mode = it.physicalWidth to it.physicalHeight }
                    d.supportedModes?.forEach {
                        val s = "${it.physicalWidth}×${it.physicalHeight}@${it.refreshRate.roundToInt()}"
                        if (s !in modes) modes.add(s)
                    }
                }
            } catch (e: Exception) { Log.w(TAG, "display info", e) }
            r
        } catch (e: Exception) { Log.w(TAG, "display info", e); null }
        return DisplayInfo(real, mode, modes.take(12), sysfsMode())
    }

    // --- sysfs HDMI mode - fyzický režim, ne deklarovaný framebuffer ---

    fun sysfsMode(): String? = listOf(
        "/sys/class/display/mode",
        "/sys/class/amhdmitx/amhdmitx0/disp_mode",
        "/sys/class/disp/disp/attr/disp",
        "/sys/class/hdmi/hdmi/attr/rate"
    ).firstNotNullOfOrNull { p ->
        try {
            // The first readable, non-empty file wins. Whitespace is collapsed, the text is capped
            // at 60 characters and prefixed with the file name.
            File(p).takeIf { it.canRead() }?.readText()?.trim()?.replace(Regex("\\s+"), " ")?.take(60)
                ?.takeIf { it.isNotEmpty() }
                ?.let { "${File(p).name}=$it" }
        } catch (e: Exception) { null }
    }

    /** Cílový rámec: manual frame > fyzický mode displeje (je-li větší než deklarovaný) > deklarovaný. */
    fun frame(cfg: AreaConfig, info: DisplayInfo, viewW: Int, viewH: Int): Frame {
        // "auto" fails parseSize, so the frame comes from the display.
        AreaConfig.parseSize(cfg.frame)?.let { return Frame(it.first, it.second, "manual") }
        val real = info.real ?: (viewW to viewH)
        info.mode?.let { m ->
            if (m.first > 0 && m.second > 0 &&
                m.first.toLong() * m.second > real.first.toLong() * real.second)
                return Frame(m.first, m.second, "mode")
        }
        return Frame(real.first, real.second, "real")
    }

    /** Zóna (v pixelech rámce) → umístění ve view. null = neplatné rozměry nebo zóna celá mimo rámec. */
    fun place(cfg: AreaConfig, frame: Frame, viewW: Int, viewH: Int): Placement? {
        if (viewW <= 0 || viewH <= 0 || frame.w <= 0 || frame.h <= 0) return null
        // Rámeček v cílových (fyzických) pixelech, seříznutý na skutečnou velikost obrazu.
        val x2 = minOf(cfg.x + cfg.w, frame.w); val y2 = minOf(cfg.y + cfg.h, frame.h)
        if (cfg.x >= frame.w || cfg.y >= frame.h || x2 <= cfg.x || y2 <= cfg.y) return null
        // Škála zvlášť pro každou osu; scale v Placement je menší z nich.
        val sx = viewW.toFloat() / frame.w.toFloat()
        val sy = viewH.toFloat() / frame.h.toFloat()
        // For example, view 1920×1080 and frame 3840×2160 give sx = sy = 0.5, so zone 100,200
        // 800×400 lands at 50,100 with size 400×200.
        val left = (cfg.x * sx).roundToInt()
        val top = (cfg.y * sy).roundToInt()
        val right = (x2 * sx).roundToInt().coerceAtMost(viewW)
        val bottom = (y2 * sy).roundToInt().coerceAtMost(viewH)
        val clipped = x2 < cfg.x + cfg.w || y2 < cfg.y + cfg.h
        return Placement(
            left, top, maxOf(1, right - left), maxOf(1, bottom - top),
            minOf(sx, sy), clipped,
            hdmi = "${cfg.x},${cfg.y} ${x2 - cfg.x}×${y2 - cfg.y}"
        )
    }

    /**
     * Pevný box 300×150 v levém horním rohu rámce.
     */
    fun cornerBox(info: DisplayInfo, viewW: Int, viewH: Int): Placement? {
        val f = frame(AreaConfig(0, 0, 300, 150), info, viewW, viewH)
        // Rámec užší než 1920 se bere jako 1920×1080.
        val frame = if (f.w < 1920) Frame(1920, 1080, "assumed") else f
        return place(AreaConfig(0, 0, 300, 150), frame, viewW, viewH)
    }
}
