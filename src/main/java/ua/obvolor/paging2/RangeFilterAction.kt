/*
 * Chooses a stream source for one index from the windows that do not cover it.
 */
package ua.obvolor.paging2

import ua.obvolor.paging.LoadState

/**
 * The work of answering a request for [index]: drop any window that contains it off the output and
 * run [pickStreamSource] over whatever remains.
 */
internal class RangeFilterAction {
    suspend fun invokeFilter(current: Map<IntRange, LoadState>?, index: Int): LoadState {
        // A null map is treated as empty.
        val logicalState = (current ?: emptyMap())
            .filterKeys { range -> index !in range }
        return logicalState.values.pickStreamSource(index)
    }
}
