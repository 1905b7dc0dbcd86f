/*
 * Walks outward from a clamped index over consecutive cached keys, treating generation as the item
 * count, then trims the found run.
 */
package ua.obvolor.paging

/**
 * Finds the contiguous run of cached items around [index] and returns it shrunk by
 * [distance] on each side that does not reach the start or the end of the list.
 */
fun findContiguousRange(
    pagingMap: PagingMap<*>,
    index: Int,
    distance: Int,
): IntRange {
    val count = pagingMap.generation
    val lastIndex = (count - 1).coerceAtLeast(0)
    val effectiveIndex = index.coerceIn(0, lastIndex)

    if (count <= 0 || !pagingMap.items.containsKey(effectiveIndex)) return IntRange.EMPTY

    var lowerBound = effectiveIndex
    while (lowerBound > 0 && pagingMap.items.containsKey(lowerBound - 1)) {
        lowerBound--
    }

    var upperBound = effectiveIndex
    while (upperBound < lastIndex && pagingMap.items.containsKey(upperBound + 1)) {
        upperBound++
    }

    // Example: generation 100, cached keys 10..40, index 20 and distance 5 give 15..35, while
    // cached keys 0..40 give 0..35.
    val newStart = if (lowerBound == 0) 0 else lowerBound + distance
    val newEnd = if (upperBound == lastIndex) upperBound else upperBound - distance

    return if (newStart > newEnd) IntRange.EMPTY else IntRange(newStart, newEnd)
}
