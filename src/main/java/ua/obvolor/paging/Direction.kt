/*
 * Two directions, Forward and Backward, visible within this module.
 */
package ua.obvolor.paging

internal enum class Direction { Forward, Backward }
