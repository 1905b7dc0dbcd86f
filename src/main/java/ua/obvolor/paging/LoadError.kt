/*
 * Failed load state pairing the thrown exception with an integer key.
 */
package ua.obvolor.paging

data class Error(val throwable: Throwable, val key: Int) : LoadState
