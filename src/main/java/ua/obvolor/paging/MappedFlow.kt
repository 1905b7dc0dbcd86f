/*
 * A flow that collects the integer upstream through KeyWrapCollector, turning each index into an
 * Access load request.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow(
    private val upstream: Flow<Int>,
) : Flow<LoadRequest> {
    override suspend fun collect(collector: FlowCollector<LoadRequest>) {
        upstream.collect(KeyWrapCollector(collector))
    }
}
