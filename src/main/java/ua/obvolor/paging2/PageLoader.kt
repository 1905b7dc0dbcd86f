/*
 * Merges fetch results into the range cache under the repository's mutex, then republishes the
 * paging snapshot and the pending contiguous range when anything visible changed. loadPages is the
 * main path: it recomputes the window around the current index, applies the fetched map, refreshes
 * state and hands each newly hidden index to scheduleLoad. scheduleLoad keeps at most one delayed
 * check per index in jobsByIndex, and that check does its work only while a registered, active
 * fetch job still covers the index. loadPages fills activeJobs and removeJob drains it, and
 * updateIndex is the shared publish step.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import ua.obvolor.paging.ConfirmedConflict
import ua.obvolor.paging.PagingMap
import ua.obvolor.paging.RangeCache
import ua.obvolor.paging.findContiguousRange
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * Applies fetched pages from [RangeCache] to the state of [PageRepository] and schedules delayed source
 * checks for indexes that became hidden.
 */
internal class PageLoader(private val pager: PageRepository, private val source: RangeCache) {

    /**
     * Holds the pending delayed check for each index. An entry is removed when its check starts or
     * when a newer call replaces it.
     */
    private val jobsByIndex = hashMapOf<Int, Job>()
    /**
     * Holds the jobs registered through loadPages. A scheduled check proceeds only for a covering
     * job that is still in this set.
     */
    private val activeJobs = hashSetOf<Job>()
    /**
     * Holds the changedKeys reference that updateIndex last published. updateIndex compares it by
     * identity to detect new window bounds.
     */
    private var publishedKeys: PersistentMap<Int, Any?> = persistentMapOf()

    /**
     * Registers [job], applies [map] to the cache for the window around the current index, refreshes the
     * user-facing state and schedules delayed checks for newly hidden indexes. All under the state mutex.
     */
    public suspend fun loadPages(map: Map<Int, Any?>, job: Job, scope: CoroutineScope) {
        pager.mutex.withLock {
            activeJobs.add(job)

            // Window of cacheSize items on each side of the current index.
            val newRange = pager.index.let { index ->
                (index - pager.config.cacheSize..index + pager.config.cacheSize)
            }
            // This is compared before pager.range is overwritten, so the cache is told whether the
            // batch window moved.
            val rangeChanged = pager.range != newRange
            // A snapshot of the entry count, so that a change in the number of cached entries also
            // refreshes the pending range.
            val sizeBefore = source.changedValues.size

            // result.confirmed is logged below; result.newlyHidden is scheduled for a delayed source check below.
            val result = source.applyUpdate(
                map,
                newRange,
                evictOutOfRange = rangeChanged,
                markChangedFromDirty = true,
            )
            pager.range = newRange

            // Republishes with the current generation, so only a new items or bounds reference
            // causes an emission.
            updateIndex(pager.pagingState.value.generation)
            result.confirmed.forEach(::logItemPositions)
            // For example, index 500 with cacheSize 100 gives the window 400..600. If the previous
            // range was the same and nothing was added or hidden, pendingState is left untouched.
            if (
                rangeChanged ||
                source.changedValues.size != sizeBefore ||
                result.newlyHidden.isNotEmpty()
            ) {
                pager.pendingState.value =
                    findContiguousRange(
                        pagingMap = pager.pagingState.value,
                        index = pager.index,
                        distance = pager.config.loadSize,
                    )
            }

            result.newlyHidden.forEach { scheduleLoad(it, scope) }
        }
    }

    /**
     * Evicts cached entries for [newRange] and pushes the user-facing state for [newIndex].
     */
    public fun updateRange(newRange: IntRange, newIndex: Int) {
        source.evictRange(newRange)
        updateIndex(newIndex)
    }

    /**
     * Pushes user-facing state to [PageRepository.pagingState] when [index], the cached entries or the window
     * bounds changed. Callers hold the state mutex.
     */
    private fun updateIndex(index: Int) {
        val pagingState = pager.pagingState
        // These are identity checks (!==), not equality checks, so a rebuilt collection with equal
        // contents still produces a new PagingMap.
        if (pagingState.value.generation != index || pagingState.value.items !== source.changedValues || publishedKeys !== source.changedKeys) {
            publishedKeys = source.changedKeys
            pagingState.value = PagingMap(
                generation = index,
                items = source.changedValues,
                onAccess = pager::onGet,
                keys = source.changedKeys,
            )
        }
    }

    /**
     * Unregisters a fetch job from [activeJobs].
     *
     * @param job The job to remove.
     */
    public fun removeJob(job: Job) {
        activeJobs.remove(job)
    }

    /**
     * After a 1 s delay, checks whether [index] is still covered by an active registered fetch job and, if so,
     * asks the source about the item at [index]; a reported conflict is logged and the user-facing state
     * refreshed.
     *
     * A newer call for the same index cancels the pending one.
     */
    private fun scheduleLoad(index: Int, scope: CoroutineScope) {
        // Cancelling the earlier pending check means that hiding one index repeatedly yields a
        // single check, one second after the latest call.
        jobsByIndex.remove(index)?.cancel()

        jobsByIndex[index] = scope.launch {
            delay(1_000L)
            pager.mutex.withLock {
                jobsByIndex.remove(index)
                val scheduled = pager.jobs
                // Each (range, job) entry is tested. For example, index 5 with range 0..19 passes
                // only if that job is active and registered in activeJobs.
                val allowed = scheduled.any { (range, job) ->
                    index <= range.last && range.first <= index && job.isActive && activeJobs.contains(job)
                }
                if (allowed) {
                    source.getItemsFor(index)
                        ?.let { conflict ->
                            logItemPositions(conflict)
                            updateIndex(pager.pagingState.value.generation)
                            pager.pendingState.value =
                                findContiguousRange(
                                    pagingMap = pager.pagingState.value,
                                    index = pager.index,
                                    distance = pager.config.loadSize,
                                )
                        }
                }
            }
        }
    }

    // The source can report the same item key at more than one position; log it so the duplication is visible.
    private fun logItemPositions(conflict: ConfirmedConflict) {
        pager.logger.d { "itemKey ${conflict.key} is at positions ${conflict.positions} in the source; showing all of them" }
    }
}
