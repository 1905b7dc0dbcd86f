/*
 * Sends the source index flow to each collector through an IndexCollector that also holds the
 * shared LastAccessedKey.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastAccessedFlow(
    private val source: Flow<Int>,
    private val accessedKey: LastAccessedKey
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            IndexCollector(
                collector,
                accessedKey,
            )
        )
    }
}
