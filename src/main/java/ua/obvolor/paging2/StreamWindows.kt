/*
 * Helpers for the per-window load-state map: one records a window's state, the other folds all
 * window states into one state for the stream.
 */
package ua.obvolor.paging2

import ua.obvolor.paging.LoadError
import ua.obvolor.paging.LoadState
import ua.obvolor.paging.Loading
import ua.obvolor.paging.Success

internal fun withWindow(
    current: Map<IntRange, LoadState>?,
    range: IntRange,
    state: LoadState,
): Map<IntRange, LoadState> {
    // An unchanged state returns the same map instead of building a new one.
    if (current != null && current[range] == state) return current
    return (current ?: emptyMap()) + (range to state)
}

private fun Collection<LoadState>.resolveSource(total: Int): LoadState {
    return when {
        // Any loading window wins; otherwise the first error is rebuilt with the given total, e.g.
        // [Success, LoadError(e, 3)] with total 10 gives LoadError(e, 10).
        contains(Loading) -> Loading
        else -> {
            val firstError = filterIsInstance<LoadError>().firstOrNull()
            if (firstError != null) LoadError(firstError.throwable, total)
            else Success
        }
    }
}

internal fun Collection<LoadState>.pickStreamSource(total: Int): LoadState {
    return resolveSource(total)
}
