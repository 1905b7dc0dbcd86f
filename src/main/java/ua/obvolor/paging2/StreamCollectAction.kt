/*
 * Collects one window's source flow by passing range.first and pageSize, with collectScope as the
 * collector's job scope and outerScope as its loader scope. Cancellation is logged and rethrown,
 * and any other failure is logged and published as that window's LoadError. finishRange always
 * runs last.
 */
package ua.obvolor.paging2

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import ua.obvolor.paging.LoadError

/**
 * The work of handling one `openStream` call for [range]: collecting the pager's source flow
 * through [PortionCollector] and recording a failure as a [LoadError] for that window.
 */
internal class StreamCollectAction(
    private val pager: PageRepository,
    private val range: IntRange,
    private val pageSize: Int,
    private val outerScope: CoroutineScope,
) {
    /**
     * Runs [range]'s stream collection from within [collectScope] and marks that range finished
     * with [collectScope]'s job once the source flow completes, fails or is cancelled.
     */
    suspend fun runStream(collectScope: CoroutineScope) = try {
        pager.logger.d { "openStream: start collecting range=$range size=$pageSize" }
        pager.source(range.first, pageSize).collect(
            PortionCollector(pager, collectScope, outerScope, range)
        )
    } catch (e: CancellationException) {
        pager.logger.d { "openStream: cancelled range=$range" }
        // Rethrowing lets cancellation propagate instead of being caught as an error below.
        throw e
    } catch (e: Throwable) {
        pager.logger.e(e) { "openStream: error in range=$range" }
        // After recording the error, runStream returns normally instead of throwing.
        pager.pageFlow.update { withWindow(it, range, LoadError(e, range.first)) }
    } finally {
        pager.finishRange(range, collectScope.coroutineContext.job)
    }
}
