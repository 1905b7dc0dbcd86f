/*
 * Wraps a loaded value, which may itself be null.
 */
package ua.obvolor.paging

/**
 * Successful load result containing the loaded [value].
 */
data class SuccessResult(
    val value: Any?,
) : LoadResult {
    override fun toString(): String = "Success(value=$value)"
}
