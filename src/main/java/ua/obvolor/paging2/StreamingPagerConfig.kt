/*
 * Holds the pager's tuning values in a data class whose init block rejects inconsistent
 * combinations, so any instance that exists already meets every listed bound.
 */
package ua.obvolor.paging2

import ua.obvolor.paging.CacheSizeMessages

/**
 * Configuration for the streaming pager.
 *
 * @property loadSize Number of items per load; must be positive.
 * @property preloadSize Number of items to preload; must not be negative.
 * @property cacheSize Number of items kept cached on each side of the current index; must be at least [preloadSize].
 * @property closeThreshold Close threshold; defaults to [loadSize] and must not be negative.
 * @property keyDebounceMs Debounce timeout for key updates in milliseconds; must not be negative.
 */
public data class StreamingPagerConfig(
    val loadSize: Int = 20,
    val preloadSize: Int = 60,
    val cacheSize: Int = 100,
    val closeThreshold: Int = loadSize,
    val keyDebounceMs: Long = 300L,
) {
    init {
        require(loadSize > 0) { "loadSize must be > 0" }
        require(preloadSize >= 0) { "preloadSize must be >= 0" }
        // cacheSize may equal preloadSize. For example, preloadSize 60 with cacheSize 50 throws
        // IllegalArgumentException with the shared cache-size message text.
        require(cacheSize >= preloadSize) {
            CacheSizeMessages.cacheSizeMessage(cacheSize, "preloadSize", preloadSize)
        }
        require(closeThreshold >= 0) { "closeThreshold must be >= 0" }
        require(keyDebounceMs >= 0) { "keyDebounceMs must be >= 0" }
    }

    /** The debounce applied to index changes, in milliseconds. */
    fun debounceTime(): Long = keyDebounceMs
}
