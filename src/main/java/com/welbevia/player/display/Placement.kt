package com.welbevia.player.display

/** Výsledek: kam dát surface-view v rámci host view (px view prostoru),
 *  škála a popis zóny v pixelech rámce. */
data class Placement(
    val left: Int, val top: Int, val width: Int, val height: Int,
    val scale: Float, val clipped: Boolean, val hdmi: String
)
