package com.welbevia.player.storage

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * Device fingerprint: a SHA-256 of the salted ANDROID_ID, never the raw value.
 *
 * A known ANDROID_ID shared by many boxes is filtered out, since it cannot
 * identify a single device.
 */
object HardwareId {

    /** ANDROID_ID value shared across many installs; never treated as an identity. */
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    @Suppress("HardwareIds")
    fun get(context: Context): String? {
        val androidId = try {
            // getString can return null, and any exception is turned into null too, so a failed
            // lookup ends in the same no-fingerprint path.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // No usable ANDROID_ID → no fingerprint. Never fabricate an identity.
        if (androidId.isNullOrBlank() || androidId == BROKEN_ANDROID_ID) return null

        val digest = MessageDigest.getInstance("SHA-256")
            .digest("screenikum:$androidId".toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all; a
        // negative byte such as -1 prints as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
