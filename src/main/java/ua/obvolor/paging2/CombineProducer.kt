/*
 * Feeds a producer channel with PagingData rebuilt from the repository's paging map, load state
 * and prefetch state.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import ua.obvolor.paging.PagingData

/**
 * Combines the paging map with the load and prefetch states into [PagingData]
 * and sends each value into [producer].
 */
internal class CombineProducer(
    private val repository: PageRepository,
    private val pageFlow: MutableSharedFlow<Int>,
    private val refreshFlow: MutableSharedFlow<Unit>,
    private val producer: ProducerScope<PagingData<Any>>,
) {
    suspend operator fun invoke() {
        val transform = CombineTransform(
            pageFlow = pageFlow,
            refreshFlow = refreshFlow
        )
        // combine emits nothing until all three sources have produced a value, then rebuilds
        // PagingData from the latest three values on each change and sends it through
        // ChannelSender.
        combine(
            repository.pagingState,
            repository.loadState,
            repository.prefetchState,
            transform::invoke,
        ).collect(ChannelSender(producer))
    }
}
