/*
 * Fetches one index range through a caller-supplied loader while holding a semaphore permit, so
 * the semaphore bounds how many ranges load at once. Each emitted portion and the final completion
 * or error report run under the shared mutex after a cancellation check, so callbacks from
 * concurrent loaders never interleave.
 */
package ua.obvolor.paging

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Runs one chunk fetch under [semaphore]. Every emitted portion is passed to [onEmit] under [lock],
 * and the result is reported under [lock] via [onChunkDone] (success) or [onError] (failure).
 */
internal class ChunkedLoader<T>(
    private val semaphore: Semaphore,
    private val range: IntRange,
    private val loader: (Int, Int) -> Flow<DataPortion<T>>,
    private val lock: Mutex,
    private val onEmit: (DataPortion<T>) -> Unit,
    private val onChunkDone: (IntRange) -> Unit,
    private val onError: (IntRange, Exception) -> Unit,
) {
    suspend fun runChunked(scope: CoroutineScope) {
        semaphore.withPermit {
            try {
                // The range is inclusive: 10..19 gives size 10, so the loader is asked for 10
                // items starting at index 10.
                val size = range.last - range.first + 1
                val flow: Flow<DataPortion<T>> = loader(range.first, size)
                flow.collect(MutexLockingCollector(lock, onEmit))
                // Reached only after the flow completes normally; an exception thrown by onEmit or
                // onChunkDone lands in the catch below and is reported through onError.
                lock.withLock {
                    currentCoroutineContext().ensureActive()
                    onChunkDone(range)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled fetch reaches neither callback and the coroutine ends as
                // cancelled.
                throw e
            } catch (e: Exception) {
                lock.withLock {
                    currentCoroutineContext().ensureActive()
                    onError(range, e)
                }
            }
        }
    }
}
