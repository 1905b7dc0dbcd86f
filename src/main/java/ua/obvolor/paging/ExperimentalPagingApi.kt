/*
 * Opt-in marker for paging internals whose behaviour may still change.
 */
package ua.obvolor.paging

@RequiresOptIn
internal annotation class ExperimentalPagingApi
