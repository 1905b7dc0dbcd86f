/*
 * Failed load state pairing the thrown exception with an integer key.
 */
package ua.obvolor.paging

typealias LoadError = LoadState.Error
