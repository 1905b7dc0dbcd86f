/*
 * Holds a sparse, immutable index-to-value map with a generation giving the total slot count,
 * per-index keys and a callback fired on every read. Reads go through itemAt, which notifies the
 * callback before the lookup, so a missing or null value comes back as a loading placeholder. New
 * states come from copyWith, which carries keys forward only while they still describe the same
 * value. They also come from mapItems, which keeps keys and generation but rewrites the values.
 */
package ua.obvolor.paging

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap

/**
 * An immutable projection of the paging pipeline's state.
 *
 * `PagingMap` carries a sparse map of the values fetched so far plus a `generation` counter
 * (= total items to render, including placeholders). Indices without a stored value are
 * placeholder slots.
 *
 * New instances are derived via [copyWith].
 */
class PagingMap<out T>(
    val generation: Int,
    val items: PersistentMap<Int, Any?>,
    private val onAccess: (Int) -> Unit,
    private val keys: PersistentMap<Int, Any?>,
) {
    /**
     * Starts with no stored keys, so keyOf falls back to the synthesized key for every index.
     */
    constructor(
        generation: Int,
        items: PersistentMap<Int, Any?>,
        onAccess: (Int) -> Unit,
    ) : this(generation, items, onAccess, persistentMapOf())

    /**
     * Returns a new `PagingMap` derived from this one with the given field overrides.
     * Omitted parameters fall back to the current values. When [items] is replaced or the
     * generation shrinks, keys of entries that no longer match are dropped from [keys].
     */
    fun copyWith(
        generation: Int = this.generation,
        items: PersistentMap<Int, Any?> = this.items,
        onAccess: (Int) -> Unit = this.onAccess,
    ): PagingMap<T> {
        // Example: shrinking generation from 10 to 5 drops keys for indices 5 to 9. A replaced
        // items map keeps the key at index 3 only if index 3 is present and holds an equal value
        // in both maps. The identity check means a new map with equal contents still runs the
        // filter, but it keeps every key below the generation.
        val keys: PersistentMap<Int, Any?> =
            if (items === this.items && generation >= this.generation) {
                // Items unchanged and generation not shrunk: nothing to evict.
                this.keys
            } else {
                // Keep only entries whose index is within the new generation AND still has
                // a matching domain value.
                this.keys.filter { (idx, _) ->
                    idx < generation && items.containsKey(idx) && items[idx] == this.items[idx]
                }.toPersistentMap()
            }
        return PagingMap(generation, items, onAccess, keys)
    }

    /** Returns the key stored at [index], or a synthesized `"ua.obvolor.paging#$index"` fallback. */
    fun keyOf(index: Int): Any = keys[index] ?: "ua.obvolor.paging#$index"

    /** Maps every stored value via [transform]. */
    fun mapItems(transform: (Any?) -> Any?): PagingMap<Any?> =
        PagingMap(
            generation,
            items.mapValues { transform(it.value) }.toPersistentMap(),
            onAccess,
            keys,
        )

    /** Equality by size, values, access callback and keys. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PagingMap<*>) return false
        return generation == other.generation && items == other.items && onAccess == other.onAccess && keys == other.keys
    }

    /**
     * Mixes the same four fields that equals compares, so equal maps hash alike.
     */
    override fun hashCode(): Int {
        var result = generation
        result = 31 * result + items.hashCode()
        result = 31 * result + onAccess.hashCode()
        result = 31 * result + keys.hashCode()
        return result
    }

    override fun toString(): String = "PagingMap(size=$generation, values=$items)"

    /**
     * Returns the [LoadResult] for [index]: `SuccessResult` when a value is stored, otherwise
     * [LoadingResult]. Fires [onAccess] first, for every index.
     *
     * @param index the absolute item index.
     */
    fun itemAt(index: Int): LoadResult {
        onAccess(index)
        val value = items[index]
        // A stored null counts as not loaded: if index 3 maps to null, the result is
        // LoadingResult, the same as when index 3 is absent.
        return if (value != null) SuccessResult(value) else LoadingResult
    }

    /**
     * Depends only on generation, so a map with generation 5 and no stored items is not empty; it
     * shows five placeholders.
     */
    val isEmpty: Boolean
        get() = generation == 0

    companion object PagingMapFactory {
        /**
         * Builds the canonical empty `PagingMap` (`generation = 0`, no items, no-op access
         * callback).
         */
        fun create(): PagingMap<Nothing> = PagingMap(0, persistentMapOf()) {}
    }
}
