/*
 * Immutable value pairing a confirmed list with a newlyHidden set of indices.
 */
package ua.obvolor.paging

data class WriteResult(val confirmed: List<ConfirmedConflict>, val newlyHidden: Set<Int>)
