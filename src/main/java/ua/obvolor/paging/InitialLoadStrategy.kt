/*
 * Applies incoming data portions to the session cache and builds paging maps from its items and
 * errors. When the portion's total size differs from the map's generation, it resets the session
 * and merges without range limits; otherwise it merges within the window. The loaded flag records
 * whether the cache has been settled to the window. Once loaded is set, requestPage skips that
 * trim.
 */
package ua.obvolor.paging

@OptIn(ExperimentalPagingApi::class)
internal class InitialLoadStrategy<T>(
    val session: ChangeTracker,
    private val window: IntRange,
) : PageStrategy<T> {
    private var loaded = false

    override fun apply(
        pagingMap: PagingMap<T>,
        portion: DataPortion<T>,
        onAccess: (Int) -> Unit,
    ): PagingMap<T> {
        val generationChanged = pagingMap.generation != portion.totalSize
        if (generationChanged) {
            session.reset()
        }

        // A changed total size resets the session and merges without range limits.
        session.cache.applyUpdate(
            portion.values,
            if (generationChanged) IntRange(Int.MIN_VALUE, Int.MAX_VALUE) else window,
            !generationChanged && !loaded,
            false,
        )
        // After a size change loaded stays false, so the next requestPage still trims the cache to
        // the window.
        loaded = !generationChanged

        return createState(portion.totalSize, onAccess)
    }

    fun requestPage(
        index: Int,
        onAccess: (Int) -> Unit,
    ): PagingMap<T> {
        // Trimming happens only on the first request after an unsettled merge.
        if (!loaded) session.cache.evictRange(window)
        loaded = true
        return createState(index, onAccess)
    }

    fun createState(
        index: Int,
        onAccess: (Int) -> Unit,
    ) = PagingMap<T>(
        generation = index,
        items = session.cache.changedValues,
        onAccess = onAccess,
        keys = session.cache.changedKeys,
    )
}
