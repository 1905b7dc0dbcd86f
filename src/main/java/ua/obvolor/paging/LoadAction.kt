/*
 * Lists three load actions: access, retry and refresh.
 */
package ua.obvolor.paging

internal enum class LoadAction {
    Access,
    Retry,
    Refresh,
}
