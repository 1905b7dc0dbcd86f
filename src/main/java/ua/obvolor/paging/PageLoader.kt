/*
 * Loads index ranges concurrently and re-syncs cached pages after a refresh. startLoading and
 * refreshPages forward to private helpers. launchRangeJobs starts one child coroutine per range
 * and suspends until all of them finish. syncPages locks the mutex to publish the requested state
 * and snapshot the cache's item-to-index mapping, reloads the covering ranges without holding that
 * lock, then locks again to decide whether to rebuild the state. Each loaded portion updates the
 * state flow and the tracker through onRangeLoaded.
 */
package ua.obvolor.paging

import java.util.concurrent.CancellationException
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

internal suspend fun <T : Any> startLoading(
    ranges: List<IntRange>,
    semaphore: Semaphore,
    mutex: Mutex,
    loader: (Int, Int) -> Flow<DataPortion<T>>,
    onDone: (IntRange) -> Unit,
    onError: (IntRange, Throwable) -> Unit,
    onPortion: (DataPortion<T>) -> Unit
): Unit = launchRangeJobs(ranges, semaphore, mutex, loader, onDone, onError, onPortion)

internal suspend fun <T : Any> refreshPages(
    strategy: InitialLoadStrategy<T>,
    semaphore: Semaphore,
    flow: MutableStateFlow<PagingMap<T>>,
    mutex: Mutex,
    onAccess: (Int) -> Unit,
    loader: (Int, Int) -> Flow<DataPortion<T>>,
    tracker: PageTracker,
    rangeOf: (Int, Int) -> IntRange
): Unit = syncPages(strategy, semaphore, flow, mutex, onAccess, loader, tracker, rangeOf)

internal fun intersectRanges(range: IntRange, range1: IntRange): IntRange = intersect(range, range1)

private suspend fun <T : Any> launchRangeJobs(
    ranges: List<IntRange>,
    semaphore: Semaphore,
    mutex: Mutex,
    loader: (Int, Int) -> Flow<DataPortion<T>>,
    onDone: (IntRange) -> Unit,
    onError: (IntRange, Throwable) -> Unit,
    onPortion: (DataPortion<T>) -> Unit
) = coroutineScope {
    // Runs inside coroutineScope, so the caller resumes only after every launched range job has
    // completed.
    ranges.forEach { range ->
        launch {
            ChunkedLoader(semaphore, range, loader, mutex, onPortion, onDone, onError).runChunked(this)
        }
    }
}

private suspend fun <T : Any> syncPages(
    strategy: InitialLoadStrategy<T>,
    semaphore: Semaphore,
    flow: MutableStateFlow<PagingMap<T>>,
    mutex: Mutex,
    onAccess: (Int) -> Unit,
    loader: (Int, Int) -> Flow<DataPortion<T>>,
    tracker: PageTracker,
    rangeOf: (Int, Int) -> IntRange
) {
    val session = strategy.session

    // Under the mutex, request the new state and snapshot the cached index mappings
    // together with the ranges that have to be reloaded.
    val (previous, ranges) = mutex.withLock {
        // Stops before changing any state if the refresh was cancelled while waiting for the lock.
        currentCoroutineContext().ensureActive()
        flow.value = strategy.requestPage(flow.value.generation, onAccess)

        val indicesByItem: Map<Any, Set<Int>> = session.cache.getIndicesByItem()
        val generation: Int = flow.value.generation
        // Each cached index becomes the range that contains it under the previous generation. For
        // example, indices 3 and 7 that both map to 0..19 collapse into one range through
        // distinct.
        val ranges: List<IntRange> =
            indicesByItem.values.flatten()
                .map { rangeOf(it, generation - 1) }
                .filterNot { it.isEmpty() }
                .distinct()
        tracker.addRequestedRanges(ranges, flow.value.items)
        indicesByItem to ranges
    }
    // Collects every index delivered by any portion, so the second locked step can check that all
    // of an item's old indices were reloaded.
    val loaded = HashSet<Int>()
    launchRangeJobs(
        ranges, semaphore, mutex, loader,
        onDone = ChunkDoneHandler(tracker),
        onError = { range, e -> reportRangeError(tracker, flow, range, e) },
        onPortion = { portion -> onRangeLoaded(loaded, flow, strategy, onAccess, tracker, portion) }
    )
    mutex.withLock {
        currentCoroutineContext().ensureActive()
        val indicesByItem = session.cache.getIndicesByItem()
        // Mappings that are unchanged, fully reloaded and still resolvable in the cache
        val kept = previous.count { (item, oldRange) ->
            indicesByItem[item] == oldRange && loaded.containsAll(oldRange) &&
                session.cache.getItemsFor(oldRange.first(session.cache::isPresent)) != null
        }
        // The state is rebuilt only when at least one mapping survived the reload.
        if (kept > 0) {
            flow.value = strategy.createState(flow.value.generation, onAccess)
        }
        // Stores the snapshot taken before reloading, not the current mapping.
        session.setPrevious(previous)
    }
}

/**
 * Keeps the indices in both ranges. For example, 5..30 with 10..20 gives 10..20, and 0..4 with
 * 10..20 gives an empty range.
 */
private fun intersect(range: IntRange, range1: IntRange): IntRange =
    IntRange(maxOf(range.first, range1.first), minOf(range.last, range1.last))

private fun <T : Any> reportRangeError(
    tracker: PageTracker,
    flow: MutableStateFlow<PagingMap<T>>,
    range: IntRange,
    e: Throwable
) {
    tracker.recordFailure(range, e, flow.value.items)
}

private fun <T : Any> onRangeLoaded(
    loaded: HashSet<Int>,
    flow: MutableStateFlow<PagingMap<T>>,
    strategy: InitialLoadStrategy<T>,
    onAccess: (Int) -> Unit,
    tracker: PageTracker,
    portion: DataPortion<T>
) {
    // Records the delivered keys, applies the portion to the current state, and then lets the
    // tracker check the resulting items.
    loaded.addAll(portion.values.keys)
    flow.value = strategy.apply(flow.value, portion, onAccess)
    tracker.settleIfLoaded(flow.value.items)
}

/*
 * Loads an indexed data set of known length in fixed-size pages and publishes the merged result as
 * a flow of PagingMap snapshots. Each collection of pagesFlow gets its own state flow,
 * loaded-range flow, PageTracker and Mutex, then runs a load at index 0 on start and on each
 * debounced refresh event. A load first plans the missing page ranges in priority order plus a
 * cache range, then fetches them with bounded concurrency and merges each returned portion into
 * the state flow, which is forwarded downstream. The mutex serialises the tracker's setRanges,
 * cancel, fail and completePrefetch calls, each preceded by a cancellation check.
 */
/**
 * Loads items in pages of [loadSize] around a requested index.
 *
 * Pages have a known total size; users specify [loadSize] as the number of items per
 * page and [preloadSize] as the preload radius around the requested index.
 *
 * @param Key The type of key produced by [itemKey].
 * @param Item The item type stored in pages.
 * @param loadSize Number of items loaded per page.
 * @param preloadSize Preload radius in items around the accessed index.
 * @param cacheSize Maximum number of items retained in memory around the accessed index.
 * @param keyDebounceMs Debounce time in milliseconds.
 * @param concurrency Maximum concurrent page loads.
 * @param itemKey Optional function extracting a key from an item.
 * @param readData Suspending loader for a range of indices; it returns the items of the range that
 *   exist, so a list shorter than the range marks the end of the data.
 */
public class PageLoader<Key : Any, Item : Any>(
    private val loadSize: Int = 20,
    private val preloadSize: Int = 60,
    private val cacheSize: Int = 100,
    internal val keyDebounceMs: Long = 300,
    private val concurrency: Int = 4,
    internal val itemKey: ((Item) -> Key)? = null,
    private val readData: suspend (IntRange) -> List<Item>,
) {
    /**
     * Rejects bad settings at construction: pages need at least one item, one load must be allowed
     * at a time, and the cache radius may equal but not be smaller than the preload radius, so a
     * preloadSize of 0 permits a cacheSize of 0.
     */
    init {
        require(loadSize > 0) { "loadSize must be > 0" }
        require(preloadSize >= 0) { "preloadSize must be >= 0" }
        require(concurrency >= 1) { "concurrency must be >= 1" }
        require(cacheSize >= preloadSize) {
            CacheSizeMessages.cacheSizeMessage(cacheSize, "preloadSize", preloadSize)
        }
        require(keyDebounceMs >= 0) { "keyDebounceMs must be >= 0" }
    }

    /**
     * Holds no replay, so events sent before a collection starts are lost, but up to 64 buffered
     * events let emitters continue without suspending.
     */
    internal val refreshEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    /**
     * Cold flow: every collector builds fresh state and runs its own loads, and conflation means a
     * slow collector sees only the newest snapshot.
     */
    public val pagesFlow: Flow<PagingMap<Item>> =
        channelFlow {
            val pagesState = MutableStateFlow<PagingMap<Item>>(PagingMap.create())
            val loadedRange = MutableStateFlow(IntRange.EMPTY)
            val tracker = PageTracker(0, MutableStateFlow(LoadState.Loading), MutableStateFlow(LoadState.Loading))
            val mutex = Mutex()

            // Runs as a child of the channelFlow scope, so forwarding stops when the load loop
            // below ends or is cancelled.
            launch { pagesState.collect { send(it) } }

            // onStart triggers the first load without any event, debounce collapses a burst within
            // keyDebounceMs into its last event, and collectLatest cancels a running load when a
            // newer event arrives.
            refreshEvents
                .onStart { emit(Unit) }
                .debounce(keyDebounceMs)
                .collectLatest {
                    loadAndPublish(
                        pagesState = pagesState,
                        tracker = tracker,
                        mutex = mutex,
                        index = 0,
                        direction = Direction.Forward,
                        onAccess = {},
                        loadedRange = loadedRange,
                        refresh = null,
                    )
                }
        }.conflate()

    /**
     * Runs PagingFlowProducer for each collector: reading an index of an emitted PagingMap loads the
     * pages around it, and retry and refresh reload through the same pipeline.
     */
    public val pagingFlow: Flow<PagingData<Item>> = channelFlow { PagingFlowProducer(this@PageLoader).runProducer(this) }

    /** Reloads the visible pages of every collection of [pagesFlow] and [pagingFlow]. */
    public fun refresh() {
        refreshEvents.tryEmit(Unit)
    }

    internal suspend fun loadAndPublish(
        pagesState: MutableStateFlow<PagingMap<Item>>,
        tracker: PageTracker,
        mutex: Mutex,
        index: Int,
        direction: Direction,
        onAccess: (Int) -> Unit,
        loadedRange: MutableStateFlow<IntRange>,
        refresh: ChangeTracker?,
    ) {
        try {
            // Cleared before loading so observers of loadedRange never see a range from the
            // previous snapshot while pages are being replaced.
            loadedRange.value = IntRange.EMPTY
            val current = pagesState.value
            // The plan is computed from one snapshot taken here, while later merges read the state
            // flow's value at the moment each portion arrives.
            val plan = computeWindow(current, index, direction)
            fetchPages(plan, current.items, pagesState, tracker, mutex, onAccess, refresh)
            loadedRange.value = findContiguousRange(pagesState.value, index, loadSize)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            refresh?.isDirty = false
            mutex.withLock {
                // If the coroutine was cancelled while waiting for the lock, this throws instead
                // of reporting a failure for a superseded load.
                currentCoroutineContext().ensureActive()
                tracker.fail(e)
            }
        }
    }

    private suspend fun fetchPages(
        plan: LoadPlan,
        pages: PersistentMap<Int, Any?>,
        stateFlow: MutableStateFlow<PagingMap<Item>>,
        tracker: PageTracker,
        mutex: Mutex,
        onAccess: (Int) -> Unit,
        refresh: ChangeTracker?,
    ) {
        val ranges = plan.ranges
        // A pending refresh forces loading even when no range is missing
        val isRefreshing = refresh != null && mutex.withLock { refresh.getChangedEntries().isNotEmpty() }
        // With no missing range and no pending refresh items, nothing is fetched and the tracker
        // is cancelled instead of being given an empty set of ranges.
        if (ranges.isEmpty() && !isRefreshing) {
            mutex.withLock {
                currentCoroutineContext().ensureActive()
                tracker.cancel()
            }
            return
        }

        // A normal load merges into the current pages trimmed to the cache range, while a refresh
        // merges through the refresh session.
        val strategy: PageStrategy<Item> = if (refresh == null) {
            ChunkMerger<Item>(
                mergeBase = retainRange(pages, plan.cacheRange),
                fetchWindow = plan.cacheRange,
            )
        } else {
            InitialLoadStrategy<Item>(refresh, plan.cacheRange)
        }

        mutex.withLock {
            currentCoroutineContext().ensureActive()
            tracker.setRanges(ranges, pages, isRefreshing)
        }

        // One semaphore bounds both the range loads and the refresh reloads, so together they
        // never run more than concurrency reads at once.
        val semaphore = Semaphore(concurrency)
        val loader = { start: Int, size: Int -> readPortion(start, size, stateFlow.value.generation) }

        startLoading(
            ranges = ranges,
            semaphore = semaphore,
            mutex = mutex,
            loader = loader,
            onDone = ChunkDoneHandler(tracker),
            onError = ChunkFailedHandler(tracker),
        ) { portion ->
            publishState(stateFlow, strategy, onAccess, tracker, portion)
        }

        // Refresh reloads run only after startLoading returns, and completePrefetch below runs
        // after both.
        if (strategy is InitialLoadStrategy) {
            refreshPages(strategy, semaphore, stateFlow, mutex, onAccess, loader, tracker, GridCellFunction(this))
        }

        mutex.withLock {
            currentCoroutineContext().ensureActive()
            tracker.completePrefetch()
        }
    }

    private fun publishState(
        stateFlow: MutableStateFlow<PagingMap<Item>>,
        strategy: PageStrategy<Item>,
        onAccess: (Int) -> Unit,
        tracker: PageTracker,
        portion: DataPortion<Item>,
    ) {
        // Each portion is merged onto the latest published map rather than the snapshot used for
        // planning, so portions finishing in any order build on each other.
        stateFlow.value = strategy.apply(stateFlow.value, portion, onAccess)
        tracker.settleIfLoaded(stateFlow.value.items)
    }

    private fun computeWindow(
        current: PagingMap<Item>,
        index: Int,
        direction: Direction,
    ): LoadPlan {
        // An empty map still yields the valid index 0, because the upper bound is coerced to at
        // least 1.
        val coercedIndex = index.coerceIn(0..<current.generation.coerceAtLeast(1))
        val loadedIndices = current.items.keys
        val visibleRange = visibleRange(current, index)
        val currentPage = currentPageRange(coercedIndex, visibleRange.last)
        val pagesToLoad = pagesToLoad(currentPage, loadedIndices, visibleRange.last)
        val ordered = orderPages(visibleRange, currentPage, loadedIndices, index, direction)
        // Example with loadSize 20, preloadSize 60, cacheSize 100, length 500 and index 130:
        // visible range 60..199, current page 120..139, cache range min(30, 60)..max(229, 199),
        // giving 30..229.
        val cacheStart = minOf(coercedIndex - cacheSize, visibleRange.first)
        val cacheEnd = maxOf(coercedIndex + cacheSize - 1, visibleRange.last)

        return LoadPlan(
            ranges = (pagesToLoad + ordered).distinct(),
            cacheRange = cacheStart..cacheEnd,
        )
    }

    private fun orderPages(
        visibleRange: IntRange,
        currentPage: IntRange,
        loadedIndices: Set<Int>,
        index: Int,
        direction: Direction,
    ): List<IntRange> {
        val beforePages = pagesToLoad(
            range = visibleRange.first..<currentPage.first,
            loadedIndices = loadedIndices,
            lastIndex = visibleRange.last,
        )
        val afterPages = pagesToLoad(
            range = (currentPage.last + 1)..visibleRange.last,
            loadedIndices = loadedIndices,
            lastIndex = visibleRange.last,
        )
        val distanceComparator = PageRangeDistanceComparator(index)

        // Pages beyond the current page come first when moving forward and those before it come
        // first when moving backward, each group sorted with the comparator built from index.
        return when (direction) {
            Direction.Forward ->
                afterPages.sortedWith(distanceComparator) + beforePages.sortedWith(distanceComparator)

            Direction.Backward ->
                beforePages.sortedWith(distanceComparator) + afterPages.sortedWith(distanceComparator)
        }
    }

    internal fun visibleRange(
        current: PagingMap<*>,
        index: Int,
    ): IntRange {
        val validRange = 0..<current.generation.coerceAtLeast(1)
        val coercedIndex = index.coerceIn(validRange)

        // An unknown or empty length loads just the first page, 0 until loadSize.
        return if (current.generation > 0) {
            // With index 130 and radius 60 the window starts at alignDown(70) = 60 and ends before
            // alignUp(190) = 200, then is clipped to the valid indices.
            val start = alignDown((coercedIndex - preloadSize).coerceAtLeast(0))
            val end = alignUp(coercedIndex + preloadSize)
            intersectRanges(start..<end, validRange)
        } else {
            0..<loadSize
        }
    }

    /**
     * mod stays non-negative for a positive divisor, so alignDown(45) is 40 and alignDown(-5) with
     * loadSize 20 is -20.
     */
    private fun alignDown(index: Int): Int = index - index.mod(loadSize)

    /**
     * Rounds up to a page boundary, leaving exact multiples unchanged: alignUp(45) is 60 and
     * alignUp(40) is 40.
     */
    private fun alignUp(index: Int): Int {
        val remainder = index.mod(loadSize)
        val base = index - remainder
        return if (remainder == 0) base else base + loadSize
    }

    internal fun currentPageRange(
        index: Int,
        lastIndex: Int,
    ): IntRange {
        val start = alignDown(index)
        // The last page is cut at lastIndex, so with lastIndex 204 the page starting at 200
        // becomes 200..204.
        val end = (start + loadSize - 1).coerceAtMost(lastIndex)
        return start..end
    }

    private fun pageRanges(
        target: IntRange,
        lastIndex: Int,
    ): List<IntRange> {
        // An empty target gives no pages; otherwise every page touching it is returned whole, so
        // 25..62 with loadSize 20 gives pages starting at 20, 40 and 60.
        if (target.first > target.last) return emptyList()
        val start = alignDown(target.first)
        return (start..target.last step loadSize)
            .map { page -> currentPageRange(page, lastIndex) }
    }

    /**
     * Expands each gap from findMissingRanges into whole pages, and distinct drops a page that two
     * neighbouring gaps share.
     */
    private fun pagesToLoad(
        range: IntRange,
        loadedIndices: Set<Int>,
        lastIndex: Int,
    ): List<IntRange> =
        range
            .let { findMissingRanges(it, loadedIndices) }
            .flatMap { pageRanges(it, lastIndex) }
            .distinct()

    /**
     * Reads one page through readData as a portion. A list shorter than the page ends the data; a
     * full page keeps [length] when it lies within it, and otherwise the length is found anew.
     */
    private fun readPortion(
        start: Int,
        size: Int,
        length: Int,
    ): Flow<DataPortion<Item>> = flow {
        val items = readData(start..<start + size)
        val total = when {
            items.size < size -> start + items.size
            length >= start + size -> length
            else -> findLength(start + size)
        }
        emit(DataPortion(total, items.withIndex().associate { (i, item) -> start + i to item }.toPersistentMap()))
    }

    /**
     * Finds the item count, known to be at least [atLeast], with one-index reads: doubling until an
     * index is missing, then halving the gap.
     */
    private suspend fun findLength(atLeast: Int): Int {
        var low = atLeast
        var high = atLeast * 2
        while (readData(high - 1..high - 1).isNotEmpty()) {
            low = high
            high *= 2
        }
        while (high - low > 1) {
            val mid = (low + high) / 2
            if (readData(mid - 1..mid - 1).isNotEmpty()) low = mid else high = mid
        }
        return low
    }
}
