/*
 * Joins three request sources into one stream and feeds it to a single PagingEventHandler. Access
 * requests come from pageFlow and retries come from eventFlow. Every refresh event from the loader
 * becomes a Refresh request for the last accessed key. The shared references, flows and mutex are
 * handed through unchanged, so the handler's job, range and direction state persist across all
 * requests of one runIn call.
 */
package ua.obvolor.paging

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex

internal class PagingCoordinator<T : Any>(
    private val pageFlow: Flow<LoadRequest>,
    private val eventFlow: MutableSharedFlow<Int>,
    private val source: PageLoader<*, T>,
    private val lastAccessedKey: LastAccessedKey,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val rangeRef: Ref.ObjectRef<IntRange?>,
    private val accessorRef: Ref.ObjectRef<PageTracker?>,
    private val registry: ChangeTracker?,
    private val loadStateFlow: MutableStateFlow<LoadState>,
    private val pagingStateFlow: MutableStateFlow<PagingMap<T>>,
    private val mutex: Mutex,
    private val rangeFlow: MutableStateFlow<IntRange>,
    private val directionRef: Ref.IntRef,
    private val keyFlow: MutableStateFlow<LoadState>,
    private val accessFlow: MutableStateFlow<Int>,
) {
    /**
     * Because eventFlow is a MutableSharedFlow, which never completes, this suspends until the
     * caller cancels it. Load jobs are launched into scope by the handler.
     */
    suspend fun runIn(scope: CoroutineScope) {
        // The refresh event's payload is ignored, and the key is read from lastAccessedKey only
        // when each event arrives.
        val merged = merge(
            pageFlow,
            eventFlow.map { key -> LoadRequest(key, LoadAction.Retry) },
            source.refreshEvents.map { LoadRequest(lastAccessedKey.value, LoadAction.Refresh) },
        )

        val handler = PagingEventHandler(
            jobRef = jobRef,
            rangeRef = rangeRef,
            accessorRef = accessorRef,
            registry = registry,
            loadStateFlow = loadStateFlow,
            pagingStateFlow = pagingStateFlow,
            mutex = mutex,
            rangeFlow = rangeFlow,
            directionRef = directionRef,
            source = source,
            keyFlow = keyFlow,
            scope = scope,
            lastAccessedKey = lastAccessedKey,
            accessFlow = accessFlow,
        )

        // Downstream of merge, the handler receives requests one after another, and each emit
        // finishes before the next request is delivered.
        merged.collect(handler)
    }
}
