package com.welbevia.player.network

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a tenant code to its API base URL via a static JSON registry
 * mapping lowercase tenant codes to base URLs. The registry is fetched
 * anonymously with a dedicated client.
 */
object TenantDirectory {
    private const val TAG = "TenantDirectory"
    private const val DIRECTORY_URL = "https://files.tenant-registry.example/tenants.json"

    /** Seam for the registry's address, like LinkLog.rtNow: runs and tests point it at this machine. */
    @Volatile var directoryUrl: String = DIRECTORY_URL

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /** Returns the configured base URL for a tenant code, or null if not found / unreachable. */
    fun resolve(code: String): String? {
        return try {
            val request = Request.Builder().url(directoryUrl).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                @Suppress("UNCHECKED_CAST")
                val directory = gson.fromJson(body, Map::class.java) as? Map<String, String> ?: return null
                // Trimmed and lowercased to match the registry's keys, so " Ab1 " finds "ab1".
                directory[code.trim().lowercase()]
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to fetch tenant directory", e)
            null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse tenant directory", e)
            null
        }
    }
}
