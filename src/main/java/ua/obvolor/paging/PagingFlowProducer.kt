/*
 * Turns a PageLoader into a stream of PagingData sent through a producer channel. Indexes reported
 * by the PagingMap callback go through a debounce and a LastAccessedFlow and become backward
 * PageRequests. Each request cancels the previous load job and starts one that calls source.load
 * under a mutex, passing in the append key, prepend key and last loaded page from the prior
 * result. A second coroutine combines the pages, load and refresh states into PagingData, whose
 * retry callback feeds retryFlow. Closing the channel cancels every job.
 */
package ua.obvolor.paging

import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class PagingFlowProducer<T : Any>(
    private val source: PageLoader<*, T>,
) {
    @OptIn(FlowPreview::class)
    suspend fun runProducer(scope: ProducerScope<PagingData<T>>) {
        // Holds the latest index outside askedRange; changes to it drive new page requests.
        val lastIndex = MutableStateFlow(0)
        // The 64 extra slots let retries queue up, because onRetry calls tryEmit without
        // suspending.
        val retryFlow = MutableSharedFlow<Int>(extraBufferCapacity = 64)
        val askedRange = MutableStateFlow(IntRange.EMPTY)
        val lastAccessedKey = LastAccessedKey()
        val pages: PagingMap<T> = PagingMap(
            0,
            persistentMapOf(),
            { i ->
                onGet(lastAccessedKey, askedRange, lastIndex, i)
            },
        )
        val pagesState = MutableStateFlow(pages)
        val loadState = MutableStateFlow<LoadState>(LoadState.Loading)
        val refreshState = MutableStateFlow<LoadState>(LoadState.Success)
        // Serialises the loads' reads and writes of the shared state and tracker.
        val loadStampMutex = Mutex()
        // Change tracking exists only when the source defines itemKey; otherwise keyHandler stays
        // null.
        val keyHandler = source.itemKey?.let { keyHandler ->
            @Suppress("UNCHECKED_CAST")
            ChangeTracker(RangeCache(keyHandler as (Any?) -> Any))
        }
        val consumerJob = scope.launch {
            combine(
                pagesState,
                loadState.onStart { emit(LoadState.Loading) },
                refreshState,
            ) { pagesValue, loadStateValue, refreshStateValue ->
                PagingData(
                    pagesValue,
                    loadStateValue,
                    refreshStateValue,
                    { index ->
                        onRetry(lastAccessedKey, retryFlow, index)
                    },
                )
            }.collect(ChannelSender(scope))
        }

        // The first index passes immediately, later ones are debounced
        var debounceEnabled = false
        val debouncedLastIndex = lastIndex
            .debounce {
                // The first index waits 0 ms; onEach then sets the flag, so later indexes wait
                // keyDebounceMs.
                if (debounceEnabled) {
                    source.keyDebounceMs
                } else {
                    0L
                }
            }
            .onEach { debounceEnabled = true }

        val refreshJobFlow = LastAccessedFlow(
            debouncedLastIndex,
            lastAccessedKey
        )
            .run {
                // A repeated index still passes while the tracker reports dirty data, so index 5
                // followed by 5 reloads if isDirty() is true.
                keyHandler?.let { keyHandler ->
                    distinctUntilChanged { i1, i2 -> i1 == i2 && !keyHandler.isDirty }
                } ?: distinctUntilChanged()
            }

        // Each index becomes an Access request; the coordinator adds retries and refreshes and
        // hands every request to PagingEventHandler, which launches the loads in this job.
        val loaderJob = scope.launch {
            PagingCoordinator(
                pageFlow = MappedFlow(refreshJobFlow),
                eventFlow = retryFlow,
                source = source,
                lastAccessedKey = lastAccessedKey,
                jobRef = Ref.ObjectRef(),
                rangeRef = Ref.ObjectRef(),
                accessorRef = Ref.ObjectRef(),
                registry = keyHandler,
                loadStateFlow = loadState,
                pagingStateFlow = pagesState,
                mutex = loadStampMutex,
                rangeFlow = askedRange,
                directionRef = Ref.IntRef(),
                keyFlow = refreshState,
                accessFlow = lastIndex,
            ).runIn(this)
        }

        scope.awaitClose {
            consumerJob.cancel()
            loaderJob.cancel()
        }
    }

    companion object {
        /**
         * Every index updates the last accessed key, but only one outside askedRange moves
         * lastIndex: with askedRange 0..39, index 45 sets lastIndex to 45, while index 12 leaves
         * it unchanged.
         */
        internal fun onGet(lastAccessedKey: LastAccessedKey, askedRange: MutableStateFlow<IntRange>, lastIndex: MutableStateFlow<Int>, i: Int) {
            lastAccessedKey.emit(i)
            val range = askedRange.value
            if (i !in range) {
                lastIndex.value = i
            }
        }

        /**
         * tryEmit returns without suspending, which suits the plain retry callback that PagingData
         * receives.
         */
        private fun onRetry(lastAccessedKey: LastAccessedKey, retryFlow: MutableSharedFlow<Int>, i: Int) {
            lastAccessedKey.emit(i)
            retryFlow.tryEmit(i)
        }
    }
}
