package ua.obvolor.paging

/**
 * A key that maps to multiple positions.
 */
data class ConfirmedConflict(
    val key: Any,
    val positions: Set<Any?>,
)
