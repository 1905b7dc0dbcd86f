/*
 * Cleans up after one window's stream ends, doing all its work under the repository mutex so the
 * job map and the state map change together.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import ua.obvolor.paging.LoadError

internal class OpenStreamWorker(
    private val manager: PageRepository,
    private val ownerJob: Job,
    private val windowRange: IntRange,
) {
    suspend fun runIn(scope: CoroutineScope) {
        manager.mutex.withLock {
            manager.loader?.removeJob(ownerJob)
            val job = manager.jobs[windowRange]
            // A different job stored under the same range belongs to a newer stream, so its slot
            // and state are left alone.
            if (job == null || job === ownerJob) {
                manager.jobs.remove(windowRange)
                // Drop the state of this range unless it ended with an error.
                manager.pageFlow.update { current ->
                    current?.filterNot { (range, state) ->
                        range == windowRange && state !is LoadError
                    }
                }
                manager.logger.d { "openStream: finished range=$windowRange" }
            }
        }
    }
}
