/*
 * Load state with no data, standing for a finished load.
 */
package ua.obvolor.paging

data object Success : LoadState
