/*
 * Ignores the received value; only its arrival matters, because it triggers a fresh read of
 * loadedCount that is passed downstream.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the repository's loaded count into [collector] for each received value.
 */
internal class MappingCollector(
    private val collector: FlowCollector<Int>,
    private val repository: PageRepository,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collector.emit(repository.loadedCount())
    }
}
