/*
 * Stateless singleton comparator that sorts manifest entries ascending by their order index.
 */
package com.welbevia.player

import com.welbevia.player.storage.ManifestEntry

/** Orders playlist entries by orderIndex. */
internal object ManifestOrderComparator : Comparator<ManifestEntry> {
    /**
     * An entry with orderIndex 2 sorts before one with 5, and equal indexes compare as 0.
     */
    override fun compare(a: ManifestEntry, b: ManifestEntry) =
        a.orderIndex.compareTo(b.orderIndex)
}
