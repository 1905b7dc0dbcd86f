/*
 * Turns PagingFlowProducer.onGet into an (Int) -> Unit callback by fixing the access key and both
 * page-map flows, so callers pass only the position.
 */
package ua.obvolor.paging

import kotlinx.coroutines.flow.MutableStateFlow

internal class LastAccessedHandler(
    private val accessKey: LastAccessedKey,
    private val pagesMap: MutableStateFlow<IntRange>,
    private val navFlow: MutableStateFlow<Int>,
) : (Int) -> Unit {
    override fun invoke(k: Int): Unit =
        PagingFlowProducer.onGet(accessKey, pagesMap, navFlow, k)
}
