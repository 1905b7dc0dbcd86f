/*
 * Load state with no data, standing for a finished load.
 */
package ua.obvolor.paging

typealias Success = LoadState.Success
