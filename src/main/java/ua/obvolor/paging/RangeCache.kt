/*
 * Caches values by index and groups indices whose values share the key given by itemKey.
 * applyUpdate and evictRange send each write through a short-lived CacheEditor. evict and put edit
 * the values and the index/key maps and collect changed keys. build then re-resolves every index
 * of those keys, publishes values, changedValues and changedKeys, and returns indices to render
 * plus confirmed conflicts. A key's primary index, or every index of a flagged key, stays out of
 * presentIndices and is kept in changedValues instead.
 */
package ua.obvolor.paging

import kotlinx.collections.immutable.persistentMapOf

internal class RangeCache(private val itemKey: (Any?) -> Any) {
    /**
     * Replaced only by CacheEditor.build or clear, since the setter is private.
     */
    var values = persistentMapOf<Int, Any?>()
        private set

    /**
     * Values of indices held out of presentIndices: primary indices and every index of a flagged
     * key.
     */
    var changedValues = persistentMapOf<Int, Any?>()
        private set

    /**
     * Holds a key only for a primary index; other held-back indices have none here.
     */
    var changedKeys = persistentMapOf<Int, Any?>()
        private set

    private val presentIndices = LinkedHashSet<Int>()

    private val keyByIndex = HashMap<Int, Any>()

    /**
     * An entry is dropped when its last index is unlinked, so every stored entry has at least one
     * index.
     */
    private val indicesByKey = HashMap<Any, KeyEntry>()

    fun isPresent(index: Int): Boolean =
        index in presentIndices

    fun applyUpdate(
        fetchedValues: Map<Int, Any?>,
        range: IntRange,
        evictOutOfRange: Boolean,
        markChangedFromDirty: Boolean,
    ): WriteResult {
        val removed = if (evictOutOfRange) {
            values.keys.filter { it !in range }
        } else {
            emptyList()
        }
        // Fetched entries outside range are dropped, and itemKey runs once per kept value before
        // any editing starts.
        val relevant = fetchedValues.entries
            .filter { it.key in range }
            .map { Triple(it.key, it.value, itemKey(it.value)) }

        if (removed.isEmpty() && fetchedValues.isEmpty()) {
            return EMPTY
        }

        val editor = CacheEditor(this)
        removed.forEach(editor::evict)
        relevant.forEach { (index, value, key) ->
            editor.put(index, value, key, markChangedFromDirty)
        }
        return editor.build()
    }

    /**
     * Evicts every cached index outside range and fetches nothing, so markChangedFromDirty has no
     * effect here.
     */
    fun evictRange(range: IntRange): WriteResult {
        return applyUpdate(
            fetchedValues = emptyMap(),
            range = range,
            evictOutOfRange = true,
            markChangedFromDirty = false,
        )
    }

    fun clear() {
        values = persistentMapOf<Int, Any?>()
        changedValues = persistentMapOf<Int, Any?>()
        changedKeys = persistentMapOf<Int, Any?>()
        presentIndices.clear()
        keyByIndex.clear()
        indicesByKey.clear()
    }

    /**
     * Flags the key of a present index, so build moves all of that key's indices out of
     * presentIndices. The WriteResult from build is discarded, and the key is returned with its
     * indices.
     */
    fun getItemsFor(index: Int): ConfirmedConflict? {
        if (index !in presentIndices) return null
        val key = keyByIndex.getValue(index)
        val editor = CacheEditor(this)
        editor.markFlagged(key)
        editor.build()
        return ConfirmedConflict(key, indicesByKey.getValue(key).indices.toSet())
    }

    /**
     * Each set holds all of a key's indices, including the primary, but keys with no present
     * index, such as flagged ones, are left out.
     */
    fun getIndicesByItem(): Map<Any, Set<Int>> =
        presentIndices.map { keyByIndex.getValue(it) }
            .mapTo(mutableSetOf()) { key -> key }
            .associateWith { key -> indicesByKey.getValue(key).indices.toSet() }

    /**
     * indices keeps insertion order, and moveIndex re-appends an index at the end; primaryIndex is
     * the latest put, or the last remaining index after an unlink.
     */
    private class KeyEntry(var primaryIndex: Int) {
        val indices = LinkedHashSet<Int>()

        var flagged = false
    }

    /**
     * Takes builders of the owner's maps and edits keyByIndex, indicesByKey and presentIndices in
     * place, but assigns values and the snapshots back only in build, so each batch
     * has to end with build.
     */
    private class CacheEditor(private val owner: RangeCache) {
        private val values = owner.values.builder()

        private val snapshotValues = owner.changedValues.builder()

        private val snapshotKeys = owner.changedKeys.builder()

        private val changedKeys = LinkedHashSet<Any>()

        private val flaggedKeys = LinkedHashSet<Any>()

        /**
         * Indices rekeyed in this batch; build renders them even if they were already present.
         */
        private val dirtyIndices = HashSet<Int>()

        /**
         * Keys that gained an index through put in this batch; moveIndex never flags them.
         */
        private val touchedKeys = HashSet<Any>()

        /**
         * An index with no key is a no-op.
         */
        fun evict(index: Int) {
            val key = owner.keyByIndex.remove(index) ?: return
            unlink(index, key)
            values.remove(index)
            snapshotValues.remove(index)
            snapshotKeys.remove(index)
            owner.presentIndices.remove(index)
            dirtyIndices.remove(index)
        }

        fun put(index: Int, value: Any?, key: Any, markChanged: Boolean) {
            val oldKey = owner.keyByIndex[index]
            values[index] = value
            // Same key as before: only the index's position inside the entry changes, and it isn't
            // marked dirty.
            if (oldKey == key) {
                moveIndex(index, key, markChanged)
                return
            }

            oldKey?.let { unlink(index, it) }
            owner.keyByIndex[index] = key
            dirtyIndices.add(index)
            // The index becomes primary and flagged is cleared, so an earlier conflict on this key
            // starts over.
            owner.indicesByKey.getOrPut(key) { KeyEntry(index) }.apply {
                indices.add(index)
                primaryIndex = index
                flagged = false
            }
            touchedKeys.add(key)
            changedKeys.add(key)
        }

        fun markFlagged(key: Any) {
            owner.indicesByKey.getValue(key).flagged = true
            changedKeys.add(key)
        }

        private fun moveIndex(index: Int, key: Any, markChanged: Boolean) {
            val entry = owner.indicesByKey.getValue(key).apply {
                indices.remove(index)
                indices.add(index)
            }
            // Flags only when an already present index is refetched with an unchanged key that
            // gained no index in this batch.
            if (markChanged && index in owner.presentIndices && key !in touchedKeys) {
                entry.flagged = true
                flaggedKeys.add(key)
            }
            changedKeys.add(key)
        }

        private fun unlink(index: Int, key: Any) {
            val entry = owner.indicesByKey.getValue(key)
            entry.indices.remove(index)
            if (entry.indices.isEmpty()) {
                owner.indicesByKey.remove(key)
                // The removed key is not added to changedKeys, so build skips it.
                return
            }
            if (entry.primaryIndex == index) {
                // The most recently added or moved remaining index becomes primary.
                entry.primaryIndex = entry.indices.last()
            }
            if (entry.indices.size == 1) {
                entry.flagged = false
            }
            changedKeys.add(key)
        }

        fun build(): WriteResult {
            val renderIndices = mutableSetOf<Int>()
            for (key in changedKeys) {
                val entry = owner.indicesByKey[key] ?: continue
                for (index in entry.indices) {
                    val wasPresent = index in owner.presentIndices
                    val wasDirty = index in dirtyIndices
                    // An index that was already present and wasn't rekeyed is not rendered again.
                    val isOldInstance = wasPresent && !wasDirty
                    if (resolveIndex(index, key, entry) && !isOldInstance) {
                        renderIndices.add(index)
                    }
                }
            }
            owner.values = values.build()
            owner.changedValues = snapshotValues.build()
            owner.changedKeys = snapshotKeys.build()

            // Only keys flagged by moveIndex in this batch that still have several indices are
            // reported, so flags set by markFlagged don't appear here.
            val conflicts = flaggedKeys.mapNotNull { key ->
                owner.indicesByKey[key]
                    ?.takeIf { it.flagged && it.indices.size > 1 }
                    ?.let { ConfirmedConflict(key, it.indices.toSet()) }
            }
            return if (conflicts.isEmpty() && renderIndices.isEmpty()) {
                EMPTY
            } else {
                WriteResult(conflicts, renderIndices)
            }
        }

        /**
         * Returns true when [index] moves into [presentIndices], i.e. it is neither the
         * key's primary index nor flagged.
         */
        private fun resolveIndex(index: Int, key: Any, entry: KeyEntry): Boolean {
            // Example: putting key K at 5 and then at 7 makes 7 primary, so 7 goes to
            // changedValues and 5 becomes present and is rendered. Once K is flagged, both leave
            // presentIndices.
            return if (index == entry.primaryIndex || entry.flagged) {
                snapshotValues[index] = values.getValue(index)
                if (index == entry.primaryIndex) {
                    snapshotKeys[index] = key
                } else {
                    snapshotKeys.remove(index)
                }
                owner.presentIndices.remove(index)
                false
            } else {
                snapshotValues.remove(index)
                snapshotKeys.remove(index)
                owner.presentIndices.add(index)
                true
            }
        }
    }

    private companion object {
        val EMPTY = WriteResult(emptyList(), emptySet())
    }
}
