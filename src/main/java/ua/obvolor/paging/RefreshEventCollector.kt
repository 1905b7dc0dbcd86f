/*
 * For each Unit signal, reads accessKey.value at that moment and sends a LoadRequest with
 * LoadAction.Refresh downstream.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshEventCollector(
    private val downstream: FlowCollector<LoadRequest>,
    private val accessKey: LastAccessedKey,
) : FlowCollector<kotlin.Unit> {
    override suspend fun emit(value: kotlin.Unit): kotlin.Unit =
        downstream.emit(LoadRequest(accessKey.value, LoadAction.Refresh))
}
