/*
 * Load state with no data, standing for a load in progress.
 */
package ua.obvolor.paging

typealias Loading = LoadState.Loading
