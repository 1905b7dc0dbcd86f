/*
 * Turns settled index activity from the repository and explicit page requests into load requests,
 * and keeps collecting for as long as the calling coroutine runs.
 */
package ua.obvolor.paging2

import co.touchlab.kermit.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge

/**
 * Runs the debounced index flow merged with pageFlow and forwards changes
 * to the repository adjuster.
 */
internal class DebouncedMergeProducer(
    private val repository: PageRepository,
    private val stream: ConflatedStream<*, *>,
    private val pageFlow: MutableSharedFlow<Int>,
    private val logger: Logger,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Debounced index values are replaced by the loaded count and repeats are dropped, so two
        // settled indexes while the count stays at 40 yield a single 40; pageFlow values pass
        // through unfiltered.
        merge(
            DistinctPageFlow(
                repository.indexFlow().debounce(stream.settings.debounceTime()),
                repository,
            ).distinctUntilChanged(),
            pageFlow,
        ).collect(AdjustCollector(logger, repository, scope))
    }
}
