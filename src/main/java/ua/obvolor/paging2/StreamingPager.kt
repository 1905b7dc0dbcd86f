/*
 * Public entry of the streaming pager: each collection of flow opens the total-count stream and
 * streams windows of items around the indices read from the emitted PagingMap.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.flow.Flow
import ua.obvolor.paging.PagingData

/**
 * Streams a data set whose size comes from [totalCount] and whose items come from [source], one
 * window of `config.loadSize` items at a time.
 *
 * @param source opens the live stream of the items `start until start + size`, keyed by index.
 * @param itemKey optional key of an item; a key found at several positions is shown at all of them.
 */
public class StreamingPager<Key : Any, T>(
    config: StreamingPagerConfig,
    totalCount: Flow<Int>,
    source: (start: Int, size: Int) -> Flow<Map<Int, T>>,
    itemKey: ((T) -> Key)? = null,
) {
    /** Snapshots of the loaded items with their load and prefetch states. */
    public val flow: Flow<PagingData<Any>> = ConflatedStream(config) { PagingSource(totalCount, source, itemKey) }.flow
}
