/*
 * What ConflatedStream opens: the total-count stream, collected as this flow, with the window
 * source and the optional item key that PageRepository reads.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.flow.Flow

internal class PagingSource<Key : Any, T>(
    totalCount: Flow<Int>,
    val source: (start: Int, size: Int) -> Flow<Map<Int, T>>,
    val itemKey: ((T) -> Key)?,
) : Flow<Int> by totalCount
