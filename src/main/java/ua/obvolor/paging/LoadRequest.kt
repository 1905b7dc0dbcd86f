/*
 * Pairs an integer key with a LoadAction reason, visible only in this file.
 */
package ua.obvolor.paging

private data class LoadRequest(val key: Int, val reason: LoadAction)
