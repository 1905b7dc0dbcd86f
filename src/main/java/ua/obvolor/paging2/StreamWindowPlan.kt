/*
 * Holds a planned window, null for an empty total, and its chunks in order.
 */
package ua.obvolor.paging2

internal data class StreamWindowPlan(
    val window: IntRange?,
    val chunks: List<IntRange>,
)
