/*
 * Builds new persistent maps by evicting keys outside a range and overlaying changes, with one
 * builder pass for both.
 */
package ua.obvolor.paging

import kotlinx.collections.immutable.PersistentMap

/**
 * Single-pass application of overlay [changes] (clipped to [range]) onto [source],
 * optionally evicting entries outside [range] first.
 */
fun applyChanges(
    source: PersistentMap<Int, Any?>,
    changes: Map<Int, Any?>,
    range: IntRange,
    clearOutside: Boolean,
): PersistentMap<Int, Any?> {
    val evicted = if (clearOutside) source.keys.filter { it !in range } else emptyList()
    // Nothing to evict or overlay returns the same source instance, which avoids a copy.
    if (evicted.isEmpty() && changes.isEmpty()) return source

    val result = source.builder()
    for (key in evicted) result.remove(key)
    for ((key, value) in changes) {
        // Changes outside the range are dropped rather than written.
        if (key in range) result[key] = value
    }
    return result.build()
}

/** Returns [source] restricted to the keys contained in [range]. */
fun retainRange(
    source: PersistentMap<Int, Any?>,
    range: IntRange,
): PersistentMap<Int, Any?> = applyChanges(source, emptyMap(), range, clearOutside = true)
