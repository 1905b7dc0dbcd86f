/*
 * Holds everything one load pass needs and hands it to PageLoader.loadAndPublish in a single call.
 * The mutex, pipeline state and page-map flows are passed by reference, so the loader works on the
 * same shared state as whoever built this job.
 */
package ua.obvolor.paging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

// Runs the loader, reporting accessed positions through LastAccessedHandler.
internal class PagingRefreshJob<T : Any>(
    private val loader: PageLoader<*, T>,
    private val pipelineState: MutableStateFlow<PagingMap<T>>,
    private val scheduler: PageTracker,
    private val stateMutex: Mutex,
    private val index: Int,
    private val direction: Direction,
    private val pagesMap: MutableStateFlow<IntRange>,
    private val changeTracker: ChangeTracker?,
    private val accessKey: LastAccessedKey,
    private val navFlow: MutableStateFlow<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new LastAccessedHandler is built on each call, wired to the same accessKey, pagesMap
        // and navFlow the loader also receives.
        loader.loadAndPublish(
            pipelineState,
            scheduler,
            stateMutex,
            index,
            direction,
            LastAccessedHandler(accessKey, pagesMap, navFlow),
            pagesMap,
            changeTracker
        )
    }
}
