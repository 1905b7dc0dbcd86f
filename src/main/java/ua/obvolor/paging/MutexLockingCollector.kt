/*
 * Turns a plain callback into a flow collector that runs it under a shared mutex, one portion at a
 * time.
 */
package ua.obvolor.paging

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Forwards each emitted [DataPortion] under [mutex], checking cancellation before handing off
 * to [action]. Used by [ChunkedLoader].
 */
internal class MutexLockingCollector<T>(
    private val mutex: Mutex,
    private val action: (DataPortion<T>) -> Unit,
) : FlowCollector<DataPortion<T>> {
    override suspend fun emit(value: DataPortion<T>) {
        mutex.withLock {
            // Cancellation may arrive while waiting for the lock; checking here stops delivery
            // afterwards.
            currentCoroutineContext().ensureActive()
            action(value)
        }
    }
}
