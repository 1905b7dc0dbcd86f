/*
 * Adapts PageTracker.onRangeLoaded into an (IntRange) -> Unit callback for completed ranges.
 */
package ua.obvolor.paging

import kotlin.ranges.IntRange

internal class ChunkDoneHandler(
    private val receiver: PageTracker,
) : (IntRange) -> Unit {
    override fun invoke(range: IntRange): Unit = receiver.onRangeLoaded(range)
}
