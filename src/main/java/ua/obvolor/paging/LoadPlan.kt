/*
 * Pairs chunk ranges with one overall cacheRange, visible only in this file.
 */
package ua.obvolor.paging

internal data class LoadPlan(val ranges: List<IntRange>, val cacheRange: IntRange)
