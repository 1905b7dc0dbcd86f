/*
 * Cancels every fetch job recorded in the repository with a descriptive CancellationException and
 * then empties the map, holding the mutex so that loaders see a consistent job set.
 */
package ua.obvolor.paging2

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Cancels all fetch jobs of [pager2] and forgets them, under the state mutex. */
internal class CancelAllJobsLambda(private val pager2: PageRepository) {

    public suspend fun runWith(scope: CoroutineScope) {
        pager2.mutex.withLock {
            pager2.jobs.values.forEach { job ->
                job.cancel(CancellationException("StreamingPager: flow collection cancelled"))
            }
            pager2.jobs.clear()
        }
    }
}
