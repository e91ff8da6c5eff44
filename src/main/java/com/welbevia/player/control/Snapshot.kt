/*
 * Builds one bitmap of the screen, drawing the media frame first and the visible overlays on top,
 * then turns it into size-capped JPEG bytes and posts them to the server. capture picks the frame
 * source in order. A TextureView found under videoView is read synchronously. Failing that, on API
 * 24+, a valid SurfaceView is copied with PixelCopy, and the rest finishes in a main-thread
 * callback. Otherwise only the background and overlays are drawn. Each path calls done, with null
 * only when root has no size or the bitmap cannot be allocated. jpeg and upload are separate steps
 * the caller chains, and upload runs its HTTP call synchronously.
 */
package com.welbevia.player.control

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.welbevia.player.network.ApiConfig
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ekran görüntüsü: medyayı TextureView'dan (ya da PixelCopy ile
 * SurfaceView'dan) bitmap olarak çek, üstteki overlay'lerle birleştir;
 * JPEG'e çevirip sunucuya yükle.
 */
object Snapshot {

    private const val TAG = "Snapshot"
    /**
     * This caps the longer edge of the JPEG. For example, a 1920x1080 capture scales by 1280/1920
     * ≈ 0.667 to become 1280x720.
     */
    private const val MAX_SIDE = 1280

    /**
     * root boyutunda bir bitmap'e önce medya karesini, sonra overlay'leri
     * pencere konumlarına göre çizer; sonuç (ya da hata halinde null) done'a verilir.
     * SurfaceView yolunda done, PixelCopy tamamlanınca ana iş parçacığında çağrılır.
     */
    fun capture(
        root: ViewGroup,
        videoView: View,
        overlays: List<View>,
        done: (Bitmap?) -> Unit,
    ) {
        val w = root.width
        val h = root.height
        // A view that has not been laid out has zero size, and done is still called so the caller
        // is not left waiting.
        if (w <= 0 || h <= 0) {
            done(null); return
        }
        val bmp = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            done(null); return
        }
        val canvas = Canvas(bmp)
        // Areas the media does not cover take root's color only when its background is a plain
        // ColorDrawable; any other background falls back to black.
        canvas.drawColor((root.background as? ColorDrawable)?.color ?: Color.BLACK)

        // Görünür overlay'ler root'a göre konumlarında çizilir, ardından sonuç teslim edilir.
        fun drawOverlays() {
            // Subtracting root's window position from each overlay's puts the overlay at its
            // offset inside root. For example, root at (0,48) and an overlay at (100,148) draw at
            // (100,100).
            val r = IntArray(2); root.getLocationInWindow(r)
            for (o in overlays) {
                // Invisible, gone and zero-width overlays are skipped.
                if (o.visibility != View.VISIBLE || o.width == 0) continue
                val l = IntArray(2); o.getLocationInWindow(l)
                canvas.save()
                canvas.translate((l[0] - r[0]).toFloat(), (l[1] - r[1]).toFloat())
                // A failing overlay is logged and left out, so the remaining overlays and the call
                // to done still happen.
                try { o.draw(canvas) } catch (e: Exception) {
                    Log.w(TAG, "overlay draw", e)
                }
                canvas.restore()
            }
            done(bmp)
        }

        val tv = videoView.findTexture()
        if (tv != null && videoView.visibility == View.VISIBLE && tv.isAvailable) {
            try {
                tv.bitmap?.let { frame ->
                    val pr = IntArray(2); root.getLocationInWindow(pr)
                    val pt = IntArray(2); tv.getLocationInWindow(pt)
                    canvas.drawBitmap(frame, (pt[0] - pr[0]).toFloat(),
                        (pt[1] - pr[1]).toFloat(), null)
                    // The frame is a separate bitmap that has already been painted onto canvas, so
                    // it is released right away.
                    frame.recycle()
                }
            } catch (e: Exception) { Log.w(TAG, "TextureView bitmap", e) }
            drawOverlays()
            return
        }

        val surfaceView = videoView.findSurface()
        // PixelCopy needs API 24 and a valid surface, so the SurfaceView path is skipped on older
        // devices or before the surface exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            surfaceView != null && videoView.visibility == View.VISIBLE &&
            surfaceView.width > 0 && surfaceView.height > 0 && surfaceView.holder.surface?.isValid == true
        ) {
            val capture = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(
                    surfaceView, capture,
                    PixelCopy.OnPixelCopyFinishedListener { copy ->
                        if (copy == PixelCopy.SUCCESS) {
                            val pr = IntArray(2); root.getLocationInWindow(pr)
                            val pa = IntArray(2); surfaceView.getLocationInWindow(pa)
                            canvas.drawBitmap(
                                capture,
                                (pa[0] - pr[0]).toFloat(),
                                (pa[1] - pr[1]).toFloat(),
                                null,
                            )
                        }
                        // The temporary copy is released whether or not the copy succeeded.
                        capture.recycle()
                        drawOverlays()
                    },
                    Handler(Looper.getMainLooper()),
                )
            } catch (e: Exception) {
                Log.w(TAG, "PixelCopy failed", e)
                // When request throws, this path draws the overlays and delivers the bitmap
                // without a media frame.
                drawOverlays()
            }
            return
        }

        // With no usable media view, the result holds only the background and the overlays.
        drawOverlays()
    }

    /**
     * This is a depth-first search that returns the first TextureView, including videoView itself.
     */
    private fun View.findTexture(): TextureView? {
        if (this is TextureView) return this
        if (this is ViewGroup) for (i in 0 until childCount) {
            val found = getChildAt(i).findTexture()
            if (found != null) return found
        }
        return null
    }

    private fun View.findSurface(): SurfaceView? {
        if (this is SurfaceView) return this
        if (this is ViewGroup) for (i in 0 until childCount) {
            val found = getChildAt(i).findSurface()
            if (found != null) return found
        }
        return null
    }

    /**
     * JPEG çıktısı: uzun kenar MAX_SIDE'ı aşarsa küçültülür; minSide verilmiş
     * ve uzun kenar ondan kısaysa büyütülür. Kalite 85'ten 10'ar düşer (en az 25),
     * çıktı maxKb KB'ı geçmeyene dek. Geriye JPEG byte.
     */
    fun jpeg(bmp: Bitmap, maxKb: Int, minSide: Int = 0): ByteArray {
        val longSide = maxOf(bmp.width, bmp.height)
        // For example, minSide 640 with a 400x300 bitmap gives 1.6, so the output is 640x480. A
        // 1000x800 bitmap with no minSide gives min(1, 1.28) = 1, so it stays unscaled.
        val scale = when {
            minSide > 0 && longSide < minSide -> minSide.toFloat() / longSide
            else -> minOf(1f, MAX_SIDE.toFloat() / longSide)
        }
        val scaled = if (scale == 1f) bmp
        else Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
            (bmp.height * scale).toInt().coerceAtLeast(1), scale < 1f,
        )
        var quality = 85
        var out: ByteArray
        // Quality steps through 85, 75, 65, 55, 45, 35 and 25, at most seven tries. The last
        // output is returned even if it is still above maxKb.
        do {
            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            out = stream.toByteArray()
            quality -= 10
        } while (out.size > maxKb * 1024 && quality >= 25)
        // Only the scaled copy is recycled; bmp remains the caller's.
        if (scaled !== bmp) scaled.recycle()
        return out
    }

    /**
     * JPEG'i yükler; commandId > 0 ise X-Command-Id başlığıyla komuta bağlanır.
     * Başarı durumunu döner; hatada false.
     */
    fun upload(bytes: ByteArray, commandId: Long): Boolean {
        return try {
            val request = Request.Builder()
                .url("${ApiConfig.BASE_URL}/api/device/snapshot")
                .header("X-API-Key", ApiConfig.API_KEY)
                .apply {
                    // A commandId of zero or less sends the upload without the command header.
                    if (commandId > 0) header("X-Command-Id", commandId.toString())
                }
                .post(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            // use closes the response. Any exception, including a network failure, ends in false.
            Http.client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "snapshot upload failed", e)
            false
        }
    }
}
