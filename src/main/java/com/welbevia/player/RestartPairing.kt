package com.welbevia.player

/** Restarts pairing; the flag is true when there is no local content. */
internal suspend fun PlayerActivity.restartPairing() {
    // The flag is the negation: true only when hasLocalContent() returns false.
    restartPairing(!hasLocalContent())
}
