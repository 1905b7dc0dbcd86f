/*
 * Loads index ranges concurrently and re-syncs cached pages after a refresh. startLoading and
 * refreshPages forward to private helpers. launchRangeJobs starts one child coroutine per range
 * and suspends until all of them finish. syncPages locks the mutex to publish the requested state
 * and snapshot the cache's item-to-index mapping, reloads the covering ranges without holding that
 * lock, then locks again to decide whether to rebuild the state. Each loaded portion updates the
 * state flow and the tracker through onRangeLoaded.
 */
package ua.obvolor.paging

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

internal suspend fun <T : Any> startLoading(
    ranges: List<IntRange>,
    semaphore: Semaphore,
    mutex: Mutex,
    loader: suspend (IntRange, Int) -> DataPortion<T>,
    onDone: (IntRange) -> Unit,
    onRange: (IntRange, Throwable) -> Unit,
    onError: (DataPortion<T>) -> Unit
): Unit = launchRangeJobs(ranges, semaphore, mutex, loader, onDone, onRange, onError)

internal suspend fun <T : Any> refreshPages(
    strategy: InitialLoadStrategy<T>,
    semaphore: Semaphore,
    flow: MutableStateFlow<PagingMap<T>>,
    mutex: Mutex,
    consumeError: (IntRange) -> Unit,
    loader: suspend (IntRange, Int) -> DataPortion<T>,
    tracker: PageTracker,
    rangeOf: (Int, Int) -> IntRange
): Unit = syncPages(strategy, semaphore, flow, mutex, consumeError, loader, tracker, rangeOf)

internal fun intersectRanges(range: IntRange, range1: IntRange): IntRange = intersect(range, range1)

private suspend fun <T : Any> launchRangeJobs(
    ranges: List<IntRange>,
    semaphore: Semaphore,
    mutex: Mutex,
    loader: suspend (IntRange, Int) -> DataPortion<T>,
    onDone: (IntRange) -> Unit,
    onRange: (IntRange, Throwable) -> Unit,
    onError: (DataPortion<T>) -> Unit
) = coroutineScope {
    // Runs inside coroutineScope, so the caller resumes only after every launched range job has
    // completed.
    ranges.forEach { range ->
        launch {
            ChunkedLoader(semaphore, range, loader, mutex, onError, onDone, onRange).runChunked(this)
        }
    }
}

private suspend fun <T : Any> syncPages(
    strategy: InitialLoadStrategy<T>,
    semaphore: Semaphore,
    flow: MutableStateFlow<PagingMap<T>>,
    mutex: Mutex,
    consumeError: (IntRange) -> Unit,
    loader: suspend (IntRange, Int) -> DataPortion<T>,
    tracker: PageTracker,
    rangeOf: (Int, Int) -> IntRange
) {
    val session = strategy.session

    // Under the mutex, request the new state and snapshot the cached index mappings
    // together with the ranges that have to be reloaded.
    val (previous, ranges) = mutex.withLock {
        // Stops before changing any state if the refresh was cancelled while waiting for the lock.
        currentCoroutineContext().ensureActive()
        flow.value = strategy.requestPage(flow.value.generation, consumeError)

        val indicesByItem: Map<T, Set<Int>> = session.cache.indicesByItem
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
        onDone = ChunkDoneReference(tracker),
        onRange = { range, e -> reportRangeError(tracker, flow, range, e) },
        onError = { portion -> onRangeLoaded(loaded, flow, strategy, consumeError, tracker, portion) }
    )
    mutex.withLock {
        currentCoroutineContext().ensureActive()
        val indicesByItem = session.cache.indicesByItem
        // Mappings that are unchanged, fully reloaded and still resolvable in the cache
        val kept = previous.count { (item, oldRange) ->
            indicesByItem[item] == oldRange && loaded.containsAll(oldRange) &&
                session.cache.getItemsFor(oldRange.first(session.cache::isPresent)) != null
        }
        // The state is rebuilt only when at least one mapping survived the reload.
        if (kept > 0) {
            flow.value = strategy.createState(flow.value.generation, consumeError)
        }
        // Stores the snapshot taken before reloading, not the current mapping.
        session.setPrevious(previous)
    }
}

/**
 * Clamps both ends into range1. For example, 5..30 with 10..20 gives 10..20.
 */
private fun intersect(range: IntRange, range1: IntRange): IntRange =
    IntRange(range.first.coerceIn(range1), range.last.coerceIn(range1))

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
    consumeError: (IntRange) -> Unit,
    tracker: PageTracker,
    portion: DataPortion<T>
) {
    // Records the delivered keys, applies the portion to the current state, and then lets the
    // tracker check the resulting items.
    loaded.addAll(portion.values.keys)
    flow.value = strategy.apply(flow.value, portion, consumeError)
    tracker.settleIfLoaded(flow.value.items)
}
