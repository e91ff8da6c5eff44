package com.welbevia.player

import com.welbevia.player.update.UpdateManager

/**
 * Installs the offered APK without user interaction.
 */
internal suspend fun PlayerActivity.installUpdateSilently(offer: UpdateManager.Offer) {
    // Only offer.apk is passed; no other field of the offer is used here.
    UpdateManager.installSilently(applicationContext, offer.apk)
}
