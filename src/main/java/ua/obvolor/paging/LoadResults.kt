package ua.obvolor.paging

/** Returns the loaded value, or null if the load is still in progress. */
fun valueOrNull(result: LoadResult): Any? = (result as? SuccessResult)?.value
