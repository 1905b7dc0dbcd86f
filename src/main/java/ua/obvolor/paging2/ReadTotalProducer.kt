/*
 * Keeps the total-count stream open in an endless loop and reopens it after it completes or fails,
 * but only once a page index arrives.
 */
package ua.obvolor.paging2

import co.touchlab.kermit.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import ua.obvolor.paging.LoadError
import ua.obvolor.paging.Loading

/**
 * Repeatedly reads the total count. On failure reports [LoadError],
 * waits for the next [pageFlow] value and switches back to [Loading].
 */
internal class ReadTotalProducer(
    private val stream: ConflatedStream<*, *>,
    private val pageFlow: MutableSharedFlow<Int>,
    private val logger: Logger,
    private val repository: PageRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            try {
                stream.opener().distinctUntilChanged().collect(CountCollector(repository, scope))
                // Reached only when the opener flow completes normally; the loop then waits for a
                // page index before opening it again.
                pageFlow.first() // wait for the next signal before reading again
            } catch (cancellation: CancellationException) {
                // Rethrowing cancellation lets the enclosing coroutine stop; without it, the
                // Throwable branch below would swallow cancellation and keep looping.
                throw cancellation
            } catch (exception: Throwable) {
                logger.e(exception) { "readTotal: error" }
                repository.mutableLoadState.value = LoadError(exception, 0)
                // The error state stays visible until a page index arrives; then the state returns
                // to Loading and the next pass reopens the stream.
                pageFlow.first()
                repository.mutableLoadState.value = Loading
            }
        }
    }
}
