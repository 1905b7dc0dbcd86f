/*
 * Pairs an integer key with a LoadAction reason, visible within this module.
 */
package ua.obvolor.paging

internal data class LoadRequest(val key: Int, val reason: LoadAction)
