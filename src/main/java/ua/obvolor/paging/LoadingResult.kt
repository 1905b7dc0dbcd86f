/*
 * Singleton marker for pending data; every instance compares equal and shares one hash.
 */
package ua.obvolor.paging

/**
 * Indicates that the requested data is not yet available.
 */
object LoadingResult : LoadResult {
    override fun toString(): String = "Loading"

    override fun hashCode(): Int = -99796789

    override fun equals(other: Any?): Boolean = other is LoadingResult
}
