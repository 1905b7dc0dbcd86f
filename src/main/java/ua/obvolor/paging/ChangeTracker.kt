/*
 * Tracks how the cache's key-to-indices layout drifts from a stored baseline, and reset clears
 * both the cache and that baseline.
 */
package ua.obvolor.paging

internal class ChangeTracker(val cache: RangeCache) {
    /**
     * Starts empty, so every current key counts as changed until setPrevious is called.
     */
    private var previous: Map<Any, Set<Int>> = emptyMap()

    /** Whether [getChangedEntries] was non-empty when last checked. Volatile for reads from other threads. */
    @Volatile
    var isDirty: Boolean = false

    /** Stores the key→indices layout to compare against and updates [isDirty]. */
    fun setPrevious(map: Map<Any, Set<Int>>) {
        previous = map
        isDirty = getChangedEntries().isNotEmpty()
    }

    /**
     * Entries whose indices differ from the layout stored by the last [setPrevious] call.
     * Removed keys are not reported.
     */
    fun getChangedEntries(): Map<Any, Set<Int>> {
        val current = cache.getIndicesByItem()
        // Compares sets by equality, so the order of indices doesn't matter.
        return current.filter { (k, v) -> previous[k] != v }
    }

    /** Clear the cache and stored state. */
    fun reset() {
        cache.clear()
        previous = emptyMap()
        isDirty = false
    }
}
