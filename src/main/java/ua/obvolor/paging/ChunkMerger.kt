/*
 * Keeps a running merge base across calls and decides, for each portion, whether to replace that
 * base or merge into it.
 */
package ua.obvolor.paging

import kotlinx.collections.immutable.PersistentMap
import kotlin.ranges.IntRange

// Chunk merger: applies incremental data window updates on top of the current state.
internal class ChunkMerger<T>(
    private var mergeBase: PersistentMap<Int, Any?>,
    private val fetchWindow: IntRange,
) : PageStrategy<T> {

    private var isFresh: Boolean = true

    override fun apply(state: PagingMap<T>, data: DataPortion<T>, accessCallback: (kotlin.Int) -> kotlin.Unit): PagingMap<T> {
        // A generation that differs from totalSize means a reset: values replace the base, and the
        // next merge will expand right.
        if (state.generation != data.totalSize) {
            mergeBase = data.values
            isFresh = false
            return PagingMap(data.totalSize, data.values, accessCallback)
        }
        // expandRightSide is true only on the first merge after a reset, because isFresh starts
        // true and becomes false only on reset.
        val updated = applyChanges(mergeBase, data.values, fetchWindow, clearOutside = !isFresh)
        mergeBase = updated
        isFresh = true
        return PagingMap(data.totalSize, updated, accessCallback)
    }
}
