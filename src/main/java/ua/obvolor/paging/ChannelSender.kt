/*
 * Lets a flow be collected into a producer channel by sending each PagingData to it.
 */
package ua.obvolor.paging

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelSender(private val producer: ProducerScope<PagingData>) : FlowCollector<PagingData> {
    override suspend fun emit(value: PagingData) {
        producer.send(value)
    }
}
