/*
 * Compares two window ranges by scoring each against the same stored range and direction.
 */
package ua.obvolor.paging2

/**
 * Orders window keys by [overlapCost], cheapest first.
 */
class RangeComparator(
    private val range: IntRange,
    private val ascending: Boolean,
) : Comparator<IntRange> {
    override fun compare(o1: IntRange, o2: IntRange): Int {
        val cost1 = o1.overlapCost(range, ascending)
        val cost2 = o2.overlapCost(range, ascending)
        // Equal costs compare as zero.
        return compareValues(cost1, cost2)
    }
}
