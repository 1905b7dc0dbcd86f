/*
 * Reacts to each load request by deciding whether the running load can continue or must be
 * replaced, then starting a fresh one. Access keeps a live job whose range holds the key if its
 * tracker can shift the anchor. Retry drops the current job without waiting. Refresh waits for the
 * job to end, clears the items and resets the range and direction. Afterwards a new PageTracker
 * and PagingRefreshJob are launched in scope and recorded in the shared references.
 */
package ua.obvolor.paging

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PagingEventHandler<T : Any>(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val rangeRef: Ref.ObjectRef<IntRange?>,
    private val accessorRef: Ref.ObjectRef<PageTracker?>,
    private val registry: ChangeTracker?,
    private val loadStateFlow: MutableStateFlow<LoadState>,
    private val pagingStateFlow: MutableStateFlow<PagingMap<T>>,
    private val mutex: Mutex,
    private val rangeFlow: MutableStateFlow<IntRange>,
    private val directionRef: Ref.IntRef,
    private val source: PageLoader<*, T>,
    private val keyFlow: MutableStateFlow<LoadState>,
    private val scope: CoroutineScope,
    private val lastAccessedKey: LastAccessedKey,
    private val accessFlow: MutableStateFlow<Int>,
) : FlowCollector<LoadRequest> {
    override suspend fun emit(value: LoadRequest) {
        val key = value.key
        // Negative keys are ignored entirely, so no job is cancelled and nothing is launched.
        if (key >= 0) {
            when (value.reason) {
                LoadAction.Access -> {
                    val currentJob = jobRef.element
                    // With no job or a finished one, nothing is cancelled and a new load starts
                    // below.
                    if (currentJob != null && currentJob.isActive) {
                        val accessor = accessorRef.element
                        val currentRange = rangeRef.element
                        // A running load that already covers the key may simply move its anchor.
                        if (accessor != null && currentRange != null && currentRange.contains(key)) {
                            // Reading items and moving the anchor happen as one step with respect
                            // to other holders of the same mutex.
                            val moved = mutex.withLock {
                                val state = pagingStateFlow.value
                                accessor.moveAnchor(key, state.items)
                            }
                            // If moveAnchor returns false, control falls through, the old job is
                            // cancelled and a new one starts at key.
                            if (moved) return
                        }
                        // This cancels without joining, so the replacement may launch while the
                        // old job is still finishing.
                        currentJob.cancel(CancellationException("Pager: superseded by new key ${key}"))
                    }
                }

                LoadAction.Retry -> {
                    // Clearing the job, range and tracker ensures no later Access can reuse the
                    // abandoned job.
                    jobRef.element?.cancel(CancellationException("Pager: superseded by retry for key ${key}"))
                    jobRef.element = null
                    rangeRef.element = null
                    accessorRef.element = null
                }

                LoadAction.Refresh -> {
                    // Unlike Retry, this waits for the old job to complete, so it cannot write
                    // items after they are cleared below.
                    jobRef.element?.cancelAndJoin()
                    jobRef.element = null
                    rangeRef.element = null
                    accessorRef.element = null
                    val existingRegistry = registry
                    // Without a registry, the state change and item reset run outside the mutex.
                    if (existingRegistry == null) {
                        loadStateFlow.value = LoadState.Loading
                        pagingStateFlow.update { state -> state.copyWith(items = persistentMapOf()) }
                    } else {
                        // With a registry, the registry reset, state change and map rebuild happen
                        // under one lock. The new PagingMap keeps the generation and routes reads
                        // through PagingFlowProducer.onGet.
                        mutex.withLock {
                            existingRegistry.reset()
                            loadStateFlow.value = LoadState.Loading
                            pagingStateFlow.update { state ->
                                PagingMap(
                                    items = persistentMapOf(),
                                    generation = state.generation,
                                    onAccess = { idx ->
                                        PagingFlowProducer.onGet(lastAccessedKey, rangeFlow, accessFlow, idx)
                                    },
                                )
                            }
                        }
                    }
                    // A value of -1 marks no previous key, so the next direction check yields
                    // Forward.
                    rangeFlow.value = IntRange.EMPTY
                    directionRef.element = -1
                }
            }

            // For example, a previous key of 40 and a new key of 10 give Backward. A new key of
            // 60, or any key right after a refresh, gives Forward.
            val refreshDirection = if (directionRef.element >= 0 && key < directionRef.element)
            {
                Direction.Backward
            } else {
                Direction.Forward
            }
            // Later Access requests test against this range to decide whether to reuse the job
            // started here.
            val visibleRange = source.visibleRange(pagingStateFlow.value, key)
            rangeRef.element = visibleRange
            // A new tracker is created for each launch and replaces the old one even while the old
            // job is still cancelling.
            val accessor = PageTracker(key, loadStateFlow, keyFlow)
            accessorRef.element = accessor
            val supervisorJob = PagingRefreshJob(
                loader = source,
                pipelineState = pagingStateFlow,
                scheduler = accessor,
                stateMutex = mutex,
                index = key,
                direction = refreshDirection,
                pagesMap = rangeFlow,
                changeTracker = registry,
                accessKey = lastAccessedKey,
                navFlow = accessFlow,
            )

            // The refresh job runs as the coroutine body in the coordinator's scope.
            val newJob = scope.launch(block = supervisorJob)
            jobRef.element = newJob
            // The key is stored as the reference point for the next request's direction check.
            directionRef.element = key
        }
    }
}
