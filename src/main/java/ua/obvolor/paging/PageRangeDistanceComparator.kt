/*
 * Orders page ranges by how far each range's first index lies from center.
 */
package ua.obvolor.paging

import kotlin.math.abs

class PageRangeDistanceComparator(private val center: Int) : Comparator<IntRange> {
    override fun compare(o1: IntRange, o2: IntRange): Int = compareValuesBy(o1, o2) { r ->
        val first = r.first
        abs(first - center)
    }
}
