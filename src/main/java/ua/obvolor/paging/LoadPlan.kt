/*
 * Pairs chunk ranges with one overall cacheRange, visible only in this file.
 */
package ua.obvolor.paging

private data class LoadPlan(val chunks: List<IntRange>, val cacheRange: IntRange)
