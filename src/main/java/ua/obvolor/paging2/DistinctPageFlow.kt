/*
 * Acts as a cold wrapper: collecting it collects upstream and routes every upstream value through
 * MappingCollector, which discards the value itself.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Replaces each value of [upstream] with the repository's current loaded count.
 */
internal class DistinctPageFlow(
    private val upstream: Flow<Int>,
    private val repository: PageRepository,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MappingCollector(collector, repository))
    }
}
