/*
 * Sealed root type that Error, Loading and Success implement.
 */
package ua.obvolor.paging

sealed interface LoadState {
    data object Loading : LoadState

    data object Success : LoadState

    data class Error(val throwable: Throwable, val key: Int) : LoadState
}
