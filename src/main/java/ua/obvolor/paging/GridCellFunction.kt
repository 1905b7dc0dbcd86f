/*
 * Exposes PageLoader.currentPageRange as an (Int, Int) -> IntRange function value, forwarding both
 * arguments.
 */
package ua.obvolor.paging

import kotlin.ranges.IntRange

internal class GridCellFunction(
    private val loader: PageLoader<*, *>,
) : (Int, Int) -> IntRange {
    override fun invoke(k: Int, page: Int): IntRange = loader.currentPageRange(k, page)
}
