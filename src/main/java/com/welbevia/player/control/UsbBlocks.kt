/*
 * Keeps four string sets in SharedPreferences: "server" holds blocked hashes, "known" holds local
 * hashes already seen, "removed" holds removed hashes, and "report" holds "hash|name" entries
 * waiting to be sent. The writing methods are @Synchronized read-modify-write updates, while the
 * reads are not synchronized. markRemoved queues a report, pendingRemovals splits the entries back
 * into pairs, and clearRemovals drops the pairs that were sent.
 */
package com.welbevia.player.control

import android.content.Context
import android.content.SharedPreferences

/**
 * USB içerik hash kayıtları: sunucunun engellediği, yerelde bilinen ve
 * kaldırılan hash'ler ile sunucuya bildirilecek kaldırmalar.
 */
object UsbBlocks {
    private const val PREFS = "screenikum_usb"
    private const val MAX = 500

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun set(c: Context, key: String): Set<String> = prefs(c).getStringSet(key, emptySet()).orEmpty()
    private fun put(c: Context, key: String, value: Collection<String>) =
        prefs(c).edit().putStringSet(key, value.toList().takeLast(MAX).toSet()).apply()

    @Synchronized
    fun setServer(c: Context, hashes: List<String>?) {
        // A null list leaves the stored set unchanged, but an empty list clears it.
        val clean = hashes ?: return
        // Only 64-character strings are kept; their content is not checked.
        val filtered = clean.filter { it.length == 64 }.toSet()
        if (filtered != set(c, "server")) put(c, "server", filtered)
    }

    fun isServerBlocked(c: Context, hash: String): Boolean = hash in set(c, "server")

    /** Daha önce görülmüş yerel içerik mi. */
    fun isKnown(c: Context, hash: String): Boolean = hash in set(c, "known")
    fun isRemoved(c: Context, hash: String): Boolean = hash in set(c, "removed")

    @Synchronized
    fun markKnown(c: Context, hash: String) {
        val cur = set(c, "known")
        if (hash !in cur) put(c, "known", cur + hash)
    }

    /** Hash'i kaldırılmış olarak işaretler; sunucuda da varsa "hash|ad"
     *  kaydını bildirim kuyruğuna ekler (addaki "|" boşluğa çevrilir). */
    @Synchronized
    fun markRemoved(c: Context, hash: String, name: String, wasOnServer: Boolean) {
        val new = set(c, "removed") + hash
        put(c, "removed", new)
        // Pipes in name become spaces, so the first "|" always separates the hash from the name.
        if (wasOnServer) put(c, "report", set(c, "report") + "$hash|${name.replace("|", " ")}")
    }

    fun pendingRemovals(c: Context): List<Pair<String, String>> =
        set(c, "report").map { it.substringBefore("|") to it.substringAfter("|", "") }

    @Synchronized
    fun clearRemovals(c: Context, sent: List<Pair<String, String>>) {
        if (sent.isEmpty()) return
        // Joining each pair with "|" rebuilds the exact stored string for pairs that came from
        // pendingRemovals.
        val keys = sent.map { "${it.first}|${it.second}" }.toSet()
        put(c, "report", set(c, "report") - keys)
    }
}
