/*
 * Load state with no data, standing for a load in progress.
 */
package ua.obvolor.paging

data object Loading : LoadState
