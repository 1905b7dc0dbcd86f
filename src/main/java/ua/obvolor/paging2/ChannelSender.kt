/*
 * Adapts a producer channel into a FlowCollector, so a flow can be collected straight into the
 * channel.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import ua.obvolor.paging.PagingData

/**
 * FlowCollector that forwards each emitted PagingData into the producer channel.
 */
internal class ChannelSender(
    private val channel: ProducerScope<PagingData<Any>>,
) : FlowCollector<PagingData<Any>> {
    override suspend fun emit(value: PagingData<Any>) {
        sendItem(value)
    }

    /**
     * send suspends while the channel has no room, which holds back the upstream flow until the
     * consumer catches up.
     */
    private suspend fun sendItem(item: PagingData<Any>) = channel.send(item)
}
