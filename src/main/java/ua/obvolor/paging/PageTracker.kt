/*
 * Tracks load status around one anchor position and publishes it through two flows: loadState for
 * the anchor and prefetchState for requested ranges away from it. Until setRanges or cancel starts
 * tracking, moveAnchor only records the position. The per-range callbacks fill shared sets of
 * requested, loaded and failed ranges and a map of first errors, which moveAnchor reads when the
 * anchor moves. completePrefetch, fail and cancel mark the tracker finished, after which
 * moveAnchor returns false.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.MutableStateFlow

internal class PageTracker(
    anchor: Int,
    private val loadState: MutableStateFlow<LoadState>,
    private val prefetchState: MutableStateFlow<LoadState>,
) {
    private var position = anchor
    private val errors = mutableMapOf<IntRange, Throwable>()
    /**
     * Ranges whose first error came through recordFailure; moveAnchor hides such an error while
     * the anchor's data is present, whereas errors from onRangeFailed are shown regardless.
     */
    private val failedRanges = hashSetOf<IntRange>()
    private val requestedRanges = hashSetOf<IntRange>()
    private val loadedRanges = hashSetOf<IntRange>()
    /**
     * Range whose error loadState is showing; findErrorAtAnchor skips it so prefetchState reports
     * a different failure.
     */
    private var activeRange: IntRange? = null
    private var started = false
    private var finished = false

    fun setRanges(
        ranges: List<IntRange>,
        current: Map<Int, *>,
        hasMoreBelow: Boolean,
    ) {
        started = true
        requestedRanges.addAll(ranges)
        val containsAnchor = ranges.any { position in it }
        loadState.value =
            when {
                // Data already present at the anchor wins over a pending request that covers it.
                current.containsKey(position) -> LoadState.Success
                containsAnchor -> LoadState.Loading
                else -> resolveStatus(loadState.value)
            }
        prefetchState.value =
            if (ranges.any { position !in it } || hasMoreBelow) LoadState.Loading else LoadState.Success
    }

    fun cancel() {
        started = true
        finished = true
        loadState.value = resolveStatus(loadState.value)
        prefetchState.value = LoadState.Success
    }

    fun moveAnchor(
        newPosition: Int,
        current: Map<Int, *>,
    ): Boolean {
        if (finished) return false

        position = newPosition
        // Before tracking starts, only the position is kept, and the statuses are computed later
        // by setRanges.
        if (!started) return true

        val containsAnchor = current.containsKey(newPosition)
        val errorAtAnchor =
            errors.keys.firstOrNull {
                // An error from recordFailure is skipped when the anchor already has data.
                newPosition in it && (!containsAnchor || it !in failedRanges)
            }
        activeRange = errorAtAnchor
        loadState.value =
            when {
                errorAtAnchor != null -> LoadState.Error(errors.getValue(errorAtAnchor), newPosition)
                containsAnchor -> LoadState.Success
                // Requested but not yet delivered: keep waiting.
                requestedRanges.any { newPosition in it && it !in loadedRanges } -> LoadState.Loading
                // Nothing in flight covers the anchor.
                else -> LoadState.Success
            }

        val hasUnloadedPrefetch =
            requestedRanges.any { range ->
                newPosition !in range && range !in loadedRanges && !errors.containsKey(range)
            }
        // This only raises prefetch to Loading; lowering it is left to setRanges,
        // completePrefetch, fail and cancel.
        if (hasUnloadedPrefetch) {
            prefetchState.value = LoadState.Loading
        }
        return true
    }

    fun settleIfLoaded(current: Map<Int, *>) {
        if (loadState.value is LoadState.Loading && current.containsKey(position)) {
            loadState.value = LoadState.Success
        }
    }

    fun onRangeLoaded(range: IntRange) {
        loadedRanges.add(range)
        if (position in range && loadState.value is LoadState.Loading) {
            loadState.value = LoadState.Success
        }
    }

    fun onRangeFailed(
        range: IntRange,
        throwable: Throwable,
    ) {
        // The first error stored for a range is kept, though a newer one still drives loadState
        // below.
        if (errors[range] == null) {
            errors[range] = throwable
        }
        if (position in range) {
            activeRange = range
            loadState.value = LoadState.Error(throwable, position)
        }
    }

    fun addRequestedRanges(
        ranges: List<IntRange>,
        current: Map<Int, *>,
    ) {
        if (ranges.isEmpty()) return
        requestedRanges.addAll(ranges)
        // A re-requested range counts as pending again, so moveAnchor reports Loading for it until
        // onRangeLoaded runs.
        loadedRanges.removeAll(ranges.toSet())
        prefetchState.value = LoadState.Loading
        if (!current.containsKey(position) && ranges.any { position in it }) {
            loadState.value = LoadState.Loading
        }
    }

    fun recordFailure(
        range: IntRange,
        throwable: Throwable,
        current: Map<Int, *>,
    ) {
        // Checked before the error is stored, so a range is marked as failed here only if it had
        // no error yet.
        if (!errors.containsKey(range)) failedRanges.add(range)
        if (errors[range] == null) {
            errors[range] = throwable
        }
        // Only surface the failure if the anchor isn't covered by the current data.
        if (position in range && !current.containsKey(position)) {
            activeRange = range
            loadState.value = LoadState.Error(throwable, position)
        }
    }

    fun completePrefetch() {
        finished = true
        // Turns Loading into Success but leaves an Error untouched.
        loadState.compareAndSet(LoadState.Loading, LoadState.Success)
        val remainingError = findErrorAtAnchor()
        prefetchState.value =
            remainingError?.let { LoadState.Error(it, position) } ?: LoadState.Success
    }

    fun fail(throwable: Throwable) {
        finished = true
        loadState.value = LoadState.Error(throwable, position)
        val remainingError = findErrorAtAnchor()
        prefetchState.value =
            remainingError?.let { LoadState.Error(it, position) }
                ?: resolveStatus(prefetchState.value)
    }

    /**
     * Returns the first stored error, in insertion order, whose range is not activeRange.
     */
    private fun findErrorAtAnchor(): Throwable? = errors.entries.firstOrNull { it.key != activeRange }?.value

    private fun resolveStatus(state: LoadState): LoadState =
        when (state) {
            is LoadState.Error -> state.copy(key = position)
            LoadState.Loading -> LoadState.Success
            LoadState.Success -> state
        }
}
