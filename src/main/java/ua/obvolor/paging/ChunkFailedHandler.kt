/*
 * Adapts PageTracker.onRangeFailed into a two-argument callback, passing the range and error through
 * unchanged.
 */
package ua.obvolor.paging

import kotlin.ranges.IntRange

internal class ChunkFailedHandler(
    private val receiver: PageTracker,
) : (IntRange, Throwable) -> Unit {
    override fun invoke(range: IntRange, error: Throwable): Unit =
        receiver.onRangeFailed(range, error)
}
