/*
 * The state one collection of a StreamingPager shares between its producers: the window jobs and
 * their load states, the published PagingMap, the source and total load state, and the index last
 * read. loadAround and loadAt plan windows with planWindow and open one stream per new chunk.
 */
package ua.obvolor.paging2

import co.touchlab.kermit.Logger
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.obvolor.paging.LoadState
import ua.obvolor.paging.Loading
import ua.obvolor.paging.PagingMap
import ua.obvolor.paging.RangeCache

internal class PageRepository(
    val config: StreamingPagerConfig,
    private val pagingSource: PagingSource<*, *>,
    val logger: Logger,
) {
    val mutex = Mutex()
    val jobs = mutableMapOf<IntRange, Job>()

    /** Load state of each open window. */
    val pageFlow = MutableStateFlow<Map<IntRange, LoadState>?>(null)
    val pagingState = MutableStateFlow<PagingMap<Any>>(PagingMap(0, persistentMapOf(), ::onGet))
    val mutableLoadState = MutableStateFlow<LoadState>(Loading)

    /** The contiguous loaded range, within which a read does not move the windows. */
    val pendingState = MutableStateFlow(IntRange.EMPTY)
    private val indexState = MutableStateFlow(0)
    var index: Int = 0
    var range: IntRange = IntRange.EMPTY
    private var total = 0

    @Suppress("UNCHECKED_CAST")
    val loader: PageLoader? = (pagingSource.itemKey as ((Any?) -> Any)?)?.let { PageLoader(this, RangeCache(it)) }

    val loadState: Flow<LoadState> = combine(mutableLoadState, pageFlow, pagingState, indexState) { state, windows, map, i ->
        resolveVisibleState(state, windows, map, i)
    }
    val prefetchState: Flow<LoadState> = combine(pageFlow, indexState) { windows, i -> RangeFilterAction().invokeFilter(windows, i) }

    fun onGet(index: Int) {
        this.index = index
        if (index !in pendingState.value) indexState.value = index
    }

    fun indexFlow(): Flow<Int> = indexState

    fun loadedCount(): Int = index

    @Suppress("UNCHECKED_CAST")
    fun source(start: Int, size: Int): Flow<Map<Int, Any?>> =
        (pagingSource.source as (Int, Int) -> Flow<Map<Int, Any?>>)(start, size)

    /** Applies a new total: closes windows past it, drops their items and reopens the windows around index. */
    suspend fun loadAround(total: Int, scope: CoroutineScope) {
        mutex.withLock {
            this.total = total
            jobs.keys.filter { it.first >= total }.forEach { RangeRemovalAction(this, it).launch(scope) }
            pagingState.update { map ->
                PagingMap(total, map.items.filterKeys { it < total }.toPersistentMap(), ::onGet)
            }
        }
        if (total > 0 && jobs.isNotEmpty()) loadAt(index, scope)
    }

    /** Opens the planned windows around [index] that are not open yet and closes those beyond the cache. */
    suspend fun loadAt(index: Int, scope: CoroutineScope) {
        mutex.withLock {
            val plan = planWindow(jobs.keys, index, total, config)
            val cache = (index - config.cacheSize)..(index + config.cacheSize)
            jobs.keys.filterNot { it.overlaps(cache) }.forEach { RangeRemovalAction(this, it).launch(scope) }
            if (loader == null) pagingState.update { map -> map.copyWith(items = map.items.filterKeys { it in cache }.toPersistentMap()) }
            plan.chunks.filter { it !in jobs && !it.isEmpty() && it.first < total }
                .sortedWith(RangeComparator(plan.chunks.minBy { distanceBetween(it, index..index) }, true))
                .forEach { chunk ->
                    pageFlow.update { withWindow(it, chunk, Loading) }
                    jobs[chunk] = scope.launch { StreamCollectAction(this@PageRepository, chunk, chunk.last - chunk.first + 1, scope).runStream(this) }
                }
        }
    }

    fun storePortion(map: Map<Int, Any?>) {
        pagingState.update { it.copyWith(items = it.items.putAll(map.filterKeys { i -> i < total })) }
    }

    suspend fun finishRange(range: IntRange, job: Job) = withContext(NonCancellable) {
        OpenStreamWorker(this@PageRepository, job, range).runIn(this)
    }

    /** Cancels every window job once the collection ends. */
    suspend fun awaitCompletion() = withContext(NonCancellable) {
        CancelAllJobsLambda(this@PageRepository).runWith(this)
    }
}
