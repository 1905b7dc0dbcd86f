/*
 * Returns the maximal runs of range missing from present in ascending order, and nothing for an
 * empty range.
 */
package ua.obvolor.paging

fun findMissingRanges(range: IntRange, present: Set<Int>): List<IntRange> {
    if (range.isEmpty()) return emptyList()
    val result = mutableListOf<IntRange>()
    var start: Int? = null
    for (i in range) {
        val inPresent = i in present
        if (!inPresent && start == null) start = i
        // Example: 1..6 with 3 and 4 present closes 1..2 at index 3 and 5..6 at the last index.
        if ((inPresent || i == range.last) && start != null) {
            val end = if (inPresent) i - 1 else i
            if (end >= start) result.add(start..end)
            start = null
        }
    }
    return result
}
