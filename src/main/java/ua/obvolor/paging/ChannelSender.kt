/*
 * Lets a flow be collected into a producer channel by sending each PagingData to it.
 */
package ua.obvolor.paging

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelSender<T>(private val producer: ProducerScope<PagingData<T>>) : FlowCollector<PagingData<T>> {
    override suspend fun emit(value: PagingData<T>) {
        producer.send(value)
    }
}
