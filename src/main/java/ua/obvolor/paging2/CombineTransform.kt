/*
 * Builds one PagingData snapshot from the three combined values and wires its index callback back
 * into the page and refresh flows.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.flow.MutableSharedFlow
import ua.obvolor.paging.LoadState
import ua.obvolor.paging.PagingData
import ua.obvolor.paging.PagingMap

/**
 * Transform for `combine(pagingMap, loadState, prefetchState)` that
 * constructs [PagingData] with a callback to emit pageFlow/refreshFlow.
 */
internal class CombineTransform(
    private val pageFlow: MutableSharedFlow<Int>,
    private val refreshFlow: MutableSharedFlow<Unit>,
) {
    /**
     * Each index change emits the index on pageFlow and then Unit on refreshFlow through
     * non-suspending tryEmit, so the callback can be called from code that is not a coroutine.
     */
    operator fun invoke(
        map: PagingMap<Any>,
        loads: LoadState,
        preload: LoadState,
    ): PagingData<Any> = PagingData(
        data = map,
        loadState = loads,
        prefetchState = preload,
        retry = { index ->
            pageFlow.tryEmit(index)
            refreshFlow.tryEmit(Unit)
        },
    )
}
