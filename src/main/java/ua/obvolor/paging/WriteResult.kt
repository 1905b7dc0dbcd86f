/*
 * Immutable value pairing a confirmed list with a newlyHidden set of T.
 */
package ua.obvolor.paging

data class WriteResult<T>(val confirmed: List<T>, val newlyHidden: Set<T>)
