package com.welbevia.player.banner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.welbevia.player.R
import com.welbevia.player.model.Banner
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

/**
 * The broadcast banner bar, drawn as a single View. The QR is built by ZXing core.
 */
class BannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Changing the url drops the cached QR grid and bitmap. */
    var banner: Banner? = null
        set(value) {
            if (value == field) return
            // Only a url change drops the cached QR; a change to title or geometry alone keeps it
            // and just redraws.
            if (field?.url != value?.url) { qr = null; matrix = null }
            field = value; invalidate()
        }

    private val logo: Bitmap? by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.screenikum_znak)
    }

    private val bg = Paint().apply { color = BAR_COLOR }
    private val line = Paint().apply { color = Color.argb(179, 16, 185, 129) }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MINT; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(217, 255, 255, 255); typeface = Typeface.SANS_SERIF
    }
    private val img = Paint(Paint.FILTER_BITMAP_FLAG)
    private val qrPaint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = banner ?: return
        if (width <= 0 || height <= 0) return

        val g = BannerGeometry.compute(b.layout, width, height, b.geometry)
        if (g.stand) {
            canvas.save()
            // Translate, then rotate 90° clockwise: a point (x, y) of the bar lands at (width - y,
            // x), so the bar's length runs down the view.
            canvas.translate(width.toFloat(), 0f)
            canvas.rotate(90f)
            drawBar(canvas, b, g)
            canvas.restore()
        } else {
            drawBar(canvas, b, g)
        }
    }

    /** The bar always lays out horizontally — standing just rotates the canvas. */
    private fun drawBar(c: Canvas, b: Banner, g: BannerGeometry.Layout) {
        val bar = g.bar
        val content = g.content
        c.drawRect(bar.l, bar.t, bar.r, bar.b, bg)
        c.drawRect(bar.l, bar.t, bar.r, bar.t + g.lineH, line)

        // Floored so the QR bitmap size (h.toInt()) equals the square reserved for it.
        val h = floor(content.h)
        val logoCy = content.t + content.h / 2f
        var x = content.l

        logo?.let { lb ->
            val w = h * 0.78f * lb.width / lb.height
            val top = logoCy - h * 0.78f / 2f
            c.drawBitmap(lb, null, RectF(x, top, x + w, top + h * 0.78f), img)
            x += w + h * 0.28f
        }

        // Whole-pixel origin so the nearest-module bitmap, drawn unscaled, keeps sharp edges.
        val qrX = floor(content.r - h)
        val qrY = floor(content.t)
        // A plain white square stands in when the url is blank, the size is zero or encoding
        // fails.
        qrBitmap(b.url, h.toInt())?.let { c.drawBitmap(it, qrX, qrY, qrPaint) }
            ?: c.drawRect(qrX, qrY, qrX + h, qrY + h, white)

        // Text is shrunk to fit the area between the logo and the QR.
        val textW = qrX - h * 0.28f - x
        title.textSize = h * 0.34f
        accent.textSize = h * 0.34f
        sub.textSize = h * 0.23f
        val needW = maxOf(title.measureText(b.title) + accent.measureText(b.titleAccent),
                          sub.measureText(b.subtitle))
        // Text is only ever shrunk, never grown; with no room left (textW ≤ 0) the base sizes are
        // kept.
        if (needW > textW && textW > 0f) {
            // All three paints scale together. Example: textW 300, needW 400 gives k 0.75.
            val k = textW / needW
            title.textSize *= k; accent.textSize *= k; sub.textSize *= k
        }
        val lh1 = title.textSize * 1.2f
        val lh2 = sub.textSize * 1.2f
        val top = logoCy - (lh1 + lh2) / 2f
        // Centers the glyph box inside a line of 1.2× the text size; ascent is negative, so
        // subtracting it moves down to the baseline.
        val by1 = top + (lh1 - textHeight(title)) / 2f - title.fontMetrics.ascent
        c.drawText(b.title, x, by1, title)
        c.drawText(b.titleAccent, x + title.measureText(b.title), by1, accent)
        val by2 = top + lh1 + (lh2 - textHeight(sub)) / 2f - sub.fontMetrics.ascent
        c.drawText(b.subtitle, x, by2, sub)
    }

    private fun textHeight(p: Paint) = p.fontMetrics.let { it.descent - it.ascent }

    private var matrix: BitMatrix? = null  // the QR grid, size-independent

    private var qr: Bitmap? = null
    /** Size of one QR module on screen, updated with the bitmap. */
    var lastModulePx = 0f
        private set

    // A QR is a grid of hard squares — each pixel takes the nearest module,
    // so module edges stay sharp instead of being blurred by a smooth downscale.
    private fun qrBitmap(url: String, size: Int): Bitmap? {
        // Hit only when the size matches; a new size re-renders from the cached grid without
        // re-encoding.
        qr?.let { if (it.width == size) return it }
        if (url.isBlank() || size <= 0) return null
        // A failed encode is not cached, so it is retried on the next draw.
        val m = matrix ?: encode(url)?.also { matrix = it } ?: return null
        qr = render(m, size)
        // Example: a 21-module grid plus two 4-module quiet zones is 29; size 145 gives 5 px per
        // module.
        lastModulePx = size / (m.width + 2 * QUIET).toFloat()
        return qr
    }

    companion object {
        const val QUIET = 4  // quiet zone in modules
        val MINT = Color.rgb(16, 185, 129)         // #10b981
        val BAR_COLOR = Color.rgb(8, 14, 12)       // near-black

        /** QR code without margin at error-correction level M; null if encoding fails. */
        fun encode(text: String): BitMatrix? = try {
            // Width and height 0 with margin 0 yield the minimal grid, one cell per module.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
        } catch (_: Exception) { null }

        fun render(m: BitMatrix, size: Int): Bitmap {
            val dim = m.width + 2 * QUIET
            // Each output pixel samples the module under its center, quiet zone included.
            val cols = IntArray(size) { (((it + 0.5f) * dim / size).toInt()) - QUIET }
            val pixels = IntArray(size * size)
            for (py in 0 until size) {
                val gy = cols[py]
                for (px in 0 until size) {
                    val gx = cols[px]
                    pixels[py * size + px] =
                        if (gx in 0 until m.width && gy in 0 until m.height && m[gx, gy])
                            Color.BLACK else Color.WHITE
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }

        /** Module size of the grid for this url at a given place on screen. */
        fun modulePx(url: String, size: Float): Float =
            encode(url)?.let { size / (it.width + 2 * QUIET) } ?: 0f
    }

}
