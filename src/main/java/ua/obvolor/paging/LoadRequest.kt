/*
 * Pairs an integer key with a LoadAction reason, visible only in this file.
 */
package ua.obvolor.paging

internal data class LoadRequest(val key: Int, val reason: LoadAction)
