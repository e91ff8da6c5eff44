package com.welbevia.player.control

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/** Решение на ошибку плеера по коду ошибки и состоянию файла. */
object PlayErrors {

    /** Пауза перед повторной попыткой, мс. */
    const val RETRY_MS = 15_000L

    /** Что делать с ошибкой.
     *  DELETE_AND_REDOWNLOAD - файл битый, он не с флешки и сеть есть.
     *  SKIP_BROKEN - файл битый, но перекачать его нельзя.
     *  RETRY_LATER - ошибка не похожа на битый файл.
     *  NONE - файла нет. */
    enum class Action { DELETE_AND_REDOWNLOAD, SKIP_BROKEN, RETRY_LATER, NONE }

    // Коды ошибок PlaybackException
    private const val IO_FILE_NOT_FOUND = 2005

    private const val PARSING_CONTAINER_MALFORMED = 3001
    private const val PARSING_CONTAINER_UNSUPPORTED = 3003

    private const val DECODING_FAILED = 4003

    /**
     * Order matters. A missing file wins over any code, and a non-broken error retries before the
     * network is checked.
     */
    fun decide(errorCode: Int, fileExists: Boolean, fromUsb: Boolean, failedBefore: Boolean, online: Boolean) = when {
        // файла нет - проверять нечего
        errorCode == IO_FILE_NOT_FOUND || !fileExists -> Action.NONE
        // A first DECODING_FAILED is not treated as broken; it is only when failedBefore is set.
        !isBroken(errorCode, failedBefore) -> Action.RETRY_LATER
        // A USB file cannot be downloaded again, so USB or offline falls to SKIP_BROKEN.
        !fromUsb && online -> Action.DELETE_AND_REDOWNLOAD
        else -> Action.SKIP_BROKEN
    }

    /** Битый ли файл: ошибка разбора контейнера или повторная ошибка декодирования. */
    fun isBroken(errorCode: Int, failedBefore: Boolean) =
        errorCode == PARSING_CONTAINER_MALFORMED || errorCode == PARSING_CONTAINER_UNSUPPORTED ||
            (errorCode == DECODING_FAILED && failedBefore)

    /** Есть ли активная сеть с доступом в интернет. */
    fun online(c: Context): Boolean = try {
        // Any exception reports offline.
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // Only the INTERNET capability is required; the network need not be validated.
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnected == true
        }
    } catch (e: Exception) { false }
}
