/*
 * Contract for turning a data portion into a new paging map.
 */
package ua.obvolor.paging

internal sealed interface PageStrategy<T> {
    fun apply(
        pagingMap: PagingMap<T>,
        portion: DataPortion<T>,
        onAccess: (Int) -> Unit,
    ): PagingMap<T>
}
