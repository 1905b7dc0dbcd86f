/*
 * Adapts a repository's index callback into a plain function value, passing each index through
 * unchanged.
 */
package ua.obvolor.paging2

/**
 * `(Int) -> Unit` reference to a [PageRepository]'s [PageRepository.onGet].
 */
internal class OnGetReference(
    private val repository: PageRepository,
) : (Int) -> Unit {
    override fun invoke(index: Int) = repository.onGet(index)
}
