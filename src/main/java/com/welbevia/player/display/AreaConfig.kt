/*
 * Describes one video zone as a rectangle in target-frame pixels, plus frame size, scaling mode
 * and surface kind, and builds it from loosely typed JSON. parse reads each field through lenient
 * helpers that give null on missing or mistyped values, then checks ranges and falls back to
 * defaults for bad optional fields.
 */
package com.welbevia.player.display

import com.google.gson.JsonObject

/**
 * Zóna: odkud (x,y) a kolik (w,h) se bere z cílového rozlišení +
 * oříznutí (fit|crop|stretch) + surface|texture.
 */
data class AreaConfig(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val frame: String = "auto",    // auto | WxH — cílové rozlišení obrazu
    val fit: String = "fit",        // fit | crop | stretch
    val surface: String = "surface"
) {
    companion object {
        private fun int(o: JsonObject, k: String): Int? =
            try { if (o.has(k) && o[k].isJsonPrimitive) o[k].asInt else null } catch (_: Exception) { null }
        private fun str(o: JsonObject, k: String): String? =
            try { if (o.has(k) && o[k].isJsonPrimitive) o[k].asString else null } catch (_: Exception) { null }

        /** null = není zóna / vadná. */
        fun parse(o: JsonObject?): AreaConfig? {
            if (o == null) return null
            val w = int(o, "w") ?: return null
            val h = int(o, "h") ?: return null
            val x = int(o, "x") ?: 0
            val y = int(o, "y") ?: 0
            // Rejects zones under 16 px or over 7680×4320; for example w=10 gives null, and x=-1
            // is rejected rather than clamped.
            if (w < 16 || h < 16 || x < 0 || y < 0 || w > 7680 || h > 4320) return null
            val frame = str(o, "frame")?.takeIf { parseSize(it) != null } ?: "auto"
            val fit = str(o, "fit")?.takeIf { it in setOf("fit", "crop", "stretch") } ?: "fit"
            val surface = if (str(o, "surface") == "texture") "texture" else "surface"
            return AreaConfig(x, y, w, h, frame, fit, surface)
        }

        /** "3840x2160" / "3840×2160" → Pair(w,h) nebo null. */
        fun parseSize(s: String?): Pair<Int, Int>? {
            // The pattern is anchored only at the start, so trailing text still parses:
            // "1920x1080@60" gives (1920,1080). Each side needs 2 to 5 digits.
            val m = Regex("""^\s*(\d{2,5})\s*[x×*]\s*(\d{2,5})""").find(s ?: return null) ?: return null
            return m.groupValues[1].toInt() to m.groupValues[2].toInt()
        }
    }
}
