/*
 * Contract for turning a data portion into a new paging map.
 */
package ua.obvolor.paging

internal sealed interface PageStrategy {
    fun apply(
        pagingMap: PagingMap<*>,
        portion: DataPortion,
        onAccess: (Int) -> Unit,
    ): PagingMap<*>
}
