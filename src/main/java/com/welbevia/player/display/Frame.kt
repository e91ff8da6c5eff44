package com.welbevia.player.display

/** Cílový „framebuffer". */
data class Frame(val w: Int, val h: Int, val src: String) // src: manual|mode|real|assumed
