package ua.obvolor.paging

/**
 * Result of a load: either [SuccessResult] carrying the loaded value, or [LoadingResult]
 * while the data is not yet available.
 */
sealed interface LoadResult
