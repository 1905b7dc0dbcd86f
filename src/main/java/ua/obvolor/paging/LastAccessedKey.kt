/*
 * Holds the index most recently read from a PagingMap or passed to retry.
 */
package ua.obvolor.paging

internal class LastAccessedKey {
    @Volatile
    var value: Int = 0
        private set

    fun emit(index: Int) {
        value = index
    }
}
