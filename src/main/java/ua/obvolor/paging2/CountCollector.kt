/*
 * Applies each total in a fixed order: Success is written only after loadAround and any loadAt
 * call have returned.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ua.obvolor.paging.Success

/**
 * FlowCollector for totalCount. On every change:
 * 1. Recalculate pages for the new total
 * 2. If this is generation 0 (first load), eagerly load page 0
 * 3. Mark the load state as [Success]
 */
internal class CountCollector(
    private val repository: PageRepository,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onCountChanged(value)
    }

    private suspend fun onCountChanged(total: Int) {
        // Generation is read before loadAround runs, so the check reflects the map as it was when
        // this total arrived. For example, a first total of 120 at generation 0 triggers
        // loadAt(0), while a total of 0 does not.
        val isFirstGeneration = repository.pagingState.value.generation == 0

        // Recalculate pages for the new total
        repository.loadAround(total, scope)

        // Eagerly load page 0 on the first run
        if (isFirstGeneration && total > 0) {
            repository.loadAt(0, scope)
        }
        repository.mutableLoadState.value = Success
    }
}
