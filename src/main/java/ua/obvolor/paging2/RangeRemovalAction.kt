/*
 * Removes one window's load job and its entry in the published page map.
 */
package ua.obvolor.paging2

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * The work of settling one outdated window: cancel its still-running load job (if any) and erase
 * its window entry from the output.
 */
internal class RangeRemovalAction(
    private val repository: PageRepository,
    private val range: IntRange,
) {
    /** Tears down [range]'s load job and output entry from within [scope]. */
    suspend fun launch(scope: CoroutineScope) {
        // A null result means no job was registered for range, so nothing is cancelled.
        repository.jobs.remove(range)?.cancel(CancellationException("StreamingPager: total shrank"))
        // A null map stays null, and other windows are kept.
        repository.pageFlow.update { current -> current?.filterKeys { it != range } }
    }
}
