/*
 * Combines the source load state with the states of the jobs whose ranges cover the index and with
 * the cached items, so an index whose item is already present reads as Success even while loading.
 */
package ua.obvolor.paging2

import ua.obvolor.paging.LoadError
import ua.obvolor.paging.LoadState
import ua.obvolor.paging.Loading
import ua.obvolor.paging.PagingMap
import ua.obvolor.paging.Success

/**
 * Resolves the load state shown for [index] from the source [state], the state reported by the fetch jobs
 * whose range contains [index], and the items already present in [pagingState].
 */
internal suspend fun resolveVisibleState(
    state: LoadState,
    jobs: Map<IntRange, LoadState>?,
    pagingState: PagingMap<*>,
    index: Int,
): LoadState {
    val jobState = jobs
        ?.filterKeys { range -> index in range }
        ?.values
        ?.pickStreamSource(index)
    return when (state) {
        is LoadError -> LoadError(throwable = state.throwable, key = index)

        // While the source is loading, only a job error overrides it. Any other job state still
        // shows Loading.
        is Loading -> (jobState as? LoadError) ?: Loading

        // Generation 0 returns Success directly. Otherwise, a missing job state falls back to
        // Loading.
        is Success ->
            if (pagingState.generation == 0) {
                Success
            } else {
                jobState ?: Loading
            }
    }.let { loadState ->
        if (loadState == Loading && index in pagingState.items) {
            Success
        } else {
            loadState
        }
    }
}
