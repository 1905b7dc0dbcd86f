/*
 * Keeps a running merge base across calls and decides, for each portion, whether to replace that
 * base or merge into it.
 */
package ua.obvolor.paging

import kotlinx.b.a.m
import kotlin.ranges.IntRange

// Chunk merger: applies incremental data window updates on top of the current state.
internal class ChunkMerger(
    private var mergeBase: m,
    private val fetchWindow: IntRange,
) : PageStrategy {

    private var isFresh: Boolean = true

    override fun apply(state: PagingMap, data: DataPortion, accessCallback: (kotlin.Int) -> kotlin.Any?): PagingMap {
        // A generation that differs from totalSize means a reset: values replace the base, and the
        // next merge will expand right.
        if (state.generation != data.totalSize) {
            mergeBase = data.values
            isFresh = false
            return PagingMap(data.totalSize, data.values, accessCallback)
        }
        // expandRightSide is true only on the first merge after a reset, because isFresh starts
        // true and becomes false only on reset.
        val updated = PageMapUtil.applyChanges(mergeBase, data.values, fetchWindow, expandRightSide = !isFresh)
        mergeBase = updated
        isFresh = true
        return PagingMap(data.totalSize, updated, accessCallback)
    }
}
