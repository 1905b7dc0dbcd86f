/*
 * Sealed root type that Error, Loading and Success implement.
 */
package ua.obvolor.paging

sealed interface LoadState
