/*
 * Acts as the final step for the merged key stream; emit suspends until loadAt returns, so the
 * next key waits behind the current load.
 */
package ua.obvolor.paging2

import co.touchlab.kermit.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that logs each requested key and forwards non-negative ones
 * to [PageRepository.loadAt].
 */

internal class AdjustCollector(
    private val logger: Logger,
    private val repository: PageRepository,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onAdjust(value)
    }

    private suspend fun onAdjust(index: Int) {
        logger.d { "adjust requested: key=$index" }

        // A negative key stops after logging, so -1 or any other negative value never reaches
        // loadAt.
        if (index < 0) return

        repository.loadAt(index, scope)
    }
}
