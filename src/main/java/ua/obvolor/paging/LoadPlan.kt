/*
 * Pairs chunk ranges with one overall cacheRange, visible within this module.
 */
package ua.obvolor.paging

internal data class LoadPlan(val ranges: List<IntRange>, val cacheRange: IntRange)
