/*
 * Two directions, Forward and Backward, visible only in this file.
 */
package ua.obvolor.paging

internal enum class Direction { Forward, Backward }
