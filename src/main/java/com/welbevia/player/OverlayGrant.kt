package com.welbevia.player

/**
 * The overlay self-grant runs `su` and waits for it; call off the main thread.
 */
internal suspend fun PlayerActivity.overlayGrant(): Boolean =
    OverlayPermission.tryGrantWithRoot(applicationContext)
