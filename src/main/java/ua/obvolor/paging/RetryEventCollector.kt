/*
 * Wraps each incoming Int as a LoadRequest with LoadAction.Retry and forwards it to the downstream
 * collector.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.FlowCollector

internal class RetryEventCollector(
    private val downstream: FlowCollector<LoadRequest>,
) : FlowCollector<kotlin.Int> {
    override suspend fun emit(value: kotlin.Int): kotlin.Unit =
        downstream.emit(LoadRequest(value, LoadAction.Retry))
}
