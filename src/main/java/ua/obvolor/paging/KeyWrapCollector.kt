/*
 * Converts each emitted index into a LoadRequest tagged LoadAction.Access and passes it on, one
 * request per upstream value.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.FlowCollector

internal class KeyWrapCollector(
    private val collector: FlowCollector<LoadRequest>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val index = value
        val request = LoadRequest(index, LoadAction.Access)
        collector.emit(request)
    }
}
