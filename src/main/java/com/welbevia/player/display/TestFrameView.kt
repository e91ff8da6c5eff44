/*
 * Draws a red border around the whole view and, when the text is set, a dark label box in its
 * top-left corner holding that text.
 */
package com.welbevia.player.display

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The test frame: the zone's border and its description, drawn over the output area. */
class TestFrameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Setting the text redraws the view.
     */
    var text: String = ""
        set(value) { field = value; invalidate() }

    private val border = Paint().apply { color = Color.RED; style = Paint.Style.STROKE; strokeWidth = 6f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 28f }
    private val labelBg = Paint().apply { color = Color.argb(200, 0, 0, 0) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Inset by 3 px, half the 6 px stroke, so the whole border stays inside the view.
        canvas.drawRect(3f, 3f, width - 3f, height - 3f, border)
        if (text.isEmpty()) return
        // The box spans the text's width plus 12 px of padding, from 6 to 48 px high around the
        // baseline at 38.
        canvas.drawRect(6f, 6f, 18f + label.measureText(text), 48f, labelBg)
        canvas.drawText(text, 12f, 38f, label)
    }
}
