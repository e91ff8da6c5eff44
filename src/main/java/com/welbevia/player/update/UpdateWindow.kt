/*
 * Pure timing rules for silent updates: whether the minute of day falls in a quiet window, whether
 * an update check is due, and whether another install try may start.
 */
package com.welbevia.player.update

object UpdateWindow {
    const val MAX_TRIES = 3
    const val TRY_GAP_MS = 3 * 60 * 1000L

    fun silentNow(
        minute: Int,
        night: IntArray,
        updateAt: Int,
        morningMin: Int,
        afterBootMin: Int,
        sinceBootMin: Long,
    ): Boolean {
        if (night.size == 2) {
            val hour = minute / 60
            if (hour in night[0] until night[1]) return true
        }
        if (minute in updateAt until updateAt + morningMin) return true
        return minute >= updateAt && sinceBootMin in 0 until afterBootMin &&
            sinceBootMin <= minute
    }

    /**
     * A check is due after a new boot or a backwards clock, or once checkHours have passed.
     * checkHours is clamped to 1..24, so 0 becomes one hour.
     */
    fun checkDue(
        now: Long,
        lastCheck: Long,
        checkHours: Int,
        checkedBoot: Int,
        currentBoot: Int,
    ): Boolean =
        checkedBoot != currentBoot || now < lastCheck ||
            now - lastCheck >= checkHours.coerceIn(1, 24) * 3_600_000L

    fun mayTry(count: Int, lastAt: Long, now: Long): Boolean =
        count < MAX_TRIES && (now - lastAt >= TRY_GAP_MS || now < lastAt)
}
