/*
 * Wraps a downstream integer collector so that each upstream emission forwards whatever
 * lastAccessedKey holds at that moment, discarding the emitted number.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.FlowCollector

internal class IndexCollector(
    private val collector: FlowCollector<Int>,
    private val lastAccessedKey: LastAccessedKey,
) : FlowCollector<Int> {
    // Every upstream value is replaced by the last accessed key.
    override suspend fun emit(value: Int) {
        collector.emit(lastAccessedKey.value)
    }
}
