/*
 * Exposes a flow of paging snapshots. Each collection builds a fresh PageRepository with its own
 * logger and hands it to listener if one is set. It then launches three producers that share the
 * repository and talk through two signal flows. The flow stays open until cancelled. It then
 * cancels the producers and waits for the repository to complete. conflate lets a slow collector
 * skip to the latest snapshot.
 */
package ua.obvolor.paging2

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.StaticConfig
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import ua.obvolor.paging.InfoTag
import ua.obvolor.paging.PagingData

internal class ConflatedStream<Key : Any, T>(
    val settings: StreamingPagerConfig,
    val opener: () -> PagingSource<Key, T>,
) {
    var listener: ((PageRepository) -> Unit)? = null

    val flow: Flow<PagingData<Any>> = channelFlow {
        // Falls back to Debug when the configured name is not a valid severity.
        val logSeverity = runCatching { Severity.valueOf(InfoTag.tag) }.getOrDefault(Severity.Debug)
        val logger =
            Logger(
                StaticConfig(
                    minSeverity = logSeverity,
                ),
            )
        val repository =
            PageRepository(
                config = settings,
                pagingSource = opener(),
                logger = logger,
            )

        // The listener sees each new repository before any producer starts.
        listener?.invoke(repository)

        // Without replay, a signal emitted while nothing collects is lost; the extra buffers only
        // absorb bursts for active collectors, with far more room for mutations than snapshots.
        val snapshotSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val mutationSignal = MutableSharedFlow<Int>(extraBufferCapacity = 64)

        val combine = launch {
            CombineProducer(
                repository = repository,
                pageFlow = mutationSignal,
                refreshFlow = snapshotSignal,
                producer = this@channelFlow
            ).invoke()
        }

        val totalSignal = launch {
            ReadTotalProducer(
                stream = this@ConflatedStream,
                pageFlow = mutationSignal,
                logger = logger,
                repository = repository,
            ).invoke(scope = this)
        }

        val debounced = launch {
            DebouncedMergeProducer(
                repository = repository,
                stream = this@ConflatedStream,
                pageFlow = mutationSignal,
                logger = logger
            ).invoke(scope = this)
        }
        try {
            awaitCancellation()
        } finally {
            // The producers are cancelled first, then the repository is awaited before the flow
            // finishes.
            combine.cancel()
            totalSignal.cancel()
            debounced.cancel()
            repository.awaitCompletion()
        }
    }.conflate()
}
