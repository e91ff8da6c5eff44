/*
 * Computes where the video, the banner bar and the bar's content go inside a frame, given a layout
 * name and optional geometry overrides. compute sizes the bar as a clamped fraction of the viewer
 * height and puts the video above it. place reuses that layout to choose the video rectangle for
 * the scaling mode. For the stand layout, width and height are swapped, and video rectangles are
 * rotated back into frame coordinates while bar and content stay in viewer coordinates.
 */
package com.welbevia.player.banner

import com.welbevia.player.model.BannerGeometryConfig
import kotlin.math.roundToInt

object BannerGeometry {

    data class Box(val l: Float, val t: Float, val r: Float, val b: Float) {
        val w get() = r - l
        val h get() = b - t
    }

    data class Layout(
        val stand: Boolean,
        val video: Box,
        val viewerW: Float,
        val viewerH: Float,
        val bar: Box,
        val lineH: Float,
        val content: Box,
    )

    data class Placement(
        val mode: String,
        val rect: Box,
        val stretch: Boolean,
        val tint: Boolean,
    )

    /**
     * Default bar heights as fractions of viewer height; overrides are clamped to 0.05–0.25.
     */
    const val LANDSCAPE = 0.13f

    const val PORTRAIT = 0.10f

    const val STAND = 0.10f

    /**
     * Default inset of the bar content on each side, as a fraction of viewer size, clamped to
     * 0–0.10.
     */
    const val SAFE = 0.03f

    const val SQUASH = "squash"
    const val CROP = "crop"
    const val MIX = "mix"
    const val FIT = "fit"

    val MODES = setOf(SQUASH, CROP, MIX, FIT)

    /**
     * Null or non-finite values fall back to the default before clamping, so a bar fraction of 0.5
     * becomes 0.25.
     */
    private fun clamp(v: Float?, def: Float, lo: Float, hi: Float): Float =
        (v?.takeIf { it.isFinite() } ?: def).coerceIn(lo, hi)

    /**
     * Matching ignores case, and an unknown or missing name gives squash.
     */
    fun mode(g: BannerGeometryConfig?): String =
        g?.video?.lowercase()?.takeIf { it in MODES } ?: SQUASH

    fun compute(layout: String, frameW: Int, frameH: Int, g: BannerGeometryConfig? = null): Layout {
        val fw = frameW.toFloat()
        val fh = frameH.toFloat()
        val stand = layout == "stand"
        val frac =
            if (layout == "stand") clamp(g?.stand, STAND, 0.05f, 0.25f)
            else if (layout == "portrait") clamp(g?.portrait, PORTRAIT, 0.05f, 0.25f)
            else clamp(g?.landscape, LANDSCAPE, 0.05f, 0.25f)
        val safe = clamp(g?.safe, SAFE, 0.00f, 0.10f)

        val viewerW = if (stand) fh else fw
        val viewerH = if (stand) fw else fh

        // For a 1920x1080 landscape frame, 0.13 × 1080 = 140.4 rounds to a 140 bar, leaving 940
        // for video.
        val barH = (frac * viewerH).roundToInt().toFloat()
        val videoH = viewerH - barH
        val video = toFrame(Box(0f, 0f, viewerW, videoH), stand, fw)
        val bar = Box(0f, videoH, viewerW, viewerH)

        // In the same example the line is 2, the insets are 58 and 32 and the gap is 7, so content
        // spans 58,949 to 1862,1048.
        val lineH = maxOf(2f, (barH / 72f).roundToInt().toFloat())
        val insetX = (viewerW * safe).roundToInt().toFloat()
        val insetY = (viewerH * safe).roundToInt().toFloat()
        val gap = maxOf(4f, (barH * 0.05f).roundToInt().toFloat())
        val content = Box(
            insetX,
            bar.t + lineH + gap,
            viewerW - insetX,
            viewerH - insetY,
        )
        return Layout(stand, video, viewerW, viewerH, bar, lineH, content)
    }

    fun place(layout: String, frameW: Int, frameH: Int, g: BannerGeometryConfig? = null): Placement {
        val lay = compute(layout, frameW, frameH, g)
        val w = lay.viewerW
        val top = lay.viewerH
        val barH = lay.bar.h
        val mode = mode(g)

        val rect = when (mode) {
            // The rectangle has the full viewer height but is moved up by the bar height, so its
            // top strip lies above the frame and its bottom meets the bar.
            CROP -> Box(0f, -barH, w, top - barH)

            MIX -> {
                val scale = (top - barH) / top
                // The average of the full width and the width scaled by the video height / top. For example,
                // 1920x1080 with bar 140 gives 1796, offset 62.
                val targetW = ((scale + 1f) * w / 2f).roundToInt().toFloat()
                val off = ((w - targetW) / 2f).roundToInt().toFloat()
                Box(off, 0f, off + targetW, top - barH)
            }

            else -> Box(0f, 0f, w, top - barH)
        }

        // Squash and mix stretch to the rectangle, only mix also tints, and crop and fit do
        // neither.
        val squash = mode == SQUASH || mode == MIX
        val tint = mode == MIX
        return Placement(mode, toFrame(rect, lay.stand, frameW.toFloat()), squash, tint)
    }

    // Maps a box in viewer coordinates to frame coordinates; the stand layout is rotated.
    private fun toFrame(v: Box, stand: Boolean, frameW: Float): Box =
        if (stand) Box(frameW - v.b, v.l, frameW - v.t, v.r) else v

    /**
     * Scales the source by the smaller of the two ratios and centres it; 1280x720 into a 1000x1000
     * area gives 1000x562.5, starting 218.75 down.
     */
    fun fit(srcW: Int, srcH: Int, area: Box): Box {
        val k = minOf(area.w / srcW.toFloat(), area.h / srcH.toFloat())
        val w = srcW * k
        val h = srcH * k
        val l = area.l + (area.w - w) / 2f
        val t = area.t + (area.h - h) / 2f
        return Box(l, t, l + w, t + h)
    }
}
