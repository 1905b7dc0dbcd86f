/*
 * Cold flow adapter turning a Unit signal stream into Refresh load requests.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each refresh signal to a [LoadRequest] for the current accessKey value. */
internal class RefreshEventFlow(
    private val upstream: Flow<kotlin.Unit>,
    private val accessKey: LastAccessedKey,
) : Flow<LoadRequest> {
    /**
     * Each collect starts a fresh upstream collection with its own RefreshEventCollector, which
     * shares the same accessKey.
     */
    override suspend fun collect(collector: FlowCollector<LoadRequest>): kotlin.Unit =
        upstream.collect(RefreshEventCollector(collector, accessKey))
}
