/*
 * Bundles a paging map with load and prefetch states and a retry callback into one immutable
 * snapshot. mapData rewrites only the stored values and keeps the states, the retry callback, and
 * the map's generation, keys and access callback.
 */
package ua.obvolor.paging

/**
 * A snapshot of paging state.
 *
 * @param data the items, including placeholders for indices not loaded yet.
 * @param loadState the current [LoadState] of loading.
 * @param prefetchState the current [LoadState] of prefetching.
 * @param retry callback that retries loading, given an index.
 */
data class PagingData<out T>(
    val data: PagingMap<T>,
    val loadState: LoadState,
    val prefetchState: LoadState,
    val retry: (Int) -> Unit,
) {
    /**
     * Returns a new [PagingData] with every stored item transformed by [transform].
     *
     * @param transform the mapping function applied to every stored value.
     */
    fun mapData(transform: (Any?) -> Any?) =
        PagingData(
            data.mapItems(transform),
            loadState,
            prefetchState,
            retry,
        )

    /**
     * empty() pairs a map of generation 0, whose isEmpty is true, with Success for both states, so
     * nothing appears loading or failed.
     */
    companion object PagingDataFactory {
        /**
         * Builds an empty snapshot with both the load and prefetch [LoadState]s at [Success]
         * and a no-op retry callback.
         */
        fun empty(): PagingData<Nothing> = PagingData(PagingMap.create(), Success, Success) {}
    }
}
