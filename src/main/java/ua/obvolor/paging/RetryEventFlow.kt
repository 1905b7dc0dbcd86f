/*
 * Cold flow: each collect wraps the collector and re-collects upstream, producing one Retry
 * LoadRequest per Int.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RetryEventFlow(
    private val upstream: Flow<kotlin.Int>,
) : Flow<LoadRequest> {
    override suspend fun collect(collector: FlowCollector<LoadRequest>): kotlin.Unit =
        upstream.collect(RetryEventCollector(collector))
}
