/*
 * Checks pure helpers over index ranges and cached maps: gap finding, trimming of a contiguous
 * cached run, range intersection, clipping of change sets, and duplicate-key handling in
 * RangeCache. Each assertion is a small worked example with fixed inputs, so the expected values
 * also serve as a statement of the rules.
 */
package ua.obvolor.paging

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap

class PagingRulesTest {
    /**
     * Builds a PagingMap of the given generation whose keys are exactly the given range, with a
     * read callback that does nothing.
     */
    private fun cached(generation: Int, keys: IntRange) =
        PagingMap<String>(generation, keys.associateWith { "v$it" }.toPersistentMap()) {}

    @Test
    fun missingRangesAreTheMaximalGaps() {
        // In 1..6 with 3 and 4 present, the gaps are 1..2 and 5..6; no gaps means an empty list,
        // including for an empty range.
        assertEquals(listOf(1..2, 5..6), findMissingRanges(1..6, setOf(3, 4)))
        assertEquals(listOf(3..3), findMissingRanges(0..3, setOf(0, 1, 2)))
        assertEquals(emptyList(), findMissingRanges(0..3, setOf(0, 1, 2, 3)))
        assertEquals(emptyList(), findMissingRanges(IntRange.EMPTY, emptySet()))
    }

    @Test
    fun contiguousRangeIsTrimmedExceptAtTheEnds() {
        // Cached 10..40 around index 20 with margin 5 is trimmed at both ends to 15..35; a run
        // starting at 0 keeps its low end, and a run ending at the last index of generation 100
        // keeps its high end even for index 500. An index outside the run, or a run of 10..15 that
        // trimming would empty, yields IntRange.EMPTY.
        assertEquals(15..35, findContiguousRange(cached(100, 10..40), 20, 5))
        assertEquals(0..35, findContiguousRange(cached(100, 0..40), 20, 5))
        assertEquals(95..99, findContiguousRange(cached(100, 90..99), 500, 5))
        assertEquals(IntRange.EMPTY, findContiguousRange(cached(100, 10..40), 50, 5))
        assertEquals(IntRange.EMPTY, findContiguousRange(cached(100, 10..15), 12, 5))
    }

    @Test
    fun rangesIntersectOnlyWhereTheyOverlap() {
        assertEquals(10..20, intersectRanges(5..30, 10..20))
        assertEquals(true, intersectRanges(0..4, 10..20).isEmpty())
    }

    @Test
    fun changesAreClippedToTheRangeAndOutsideKeysEvicted() {
        val source = persistentMapOf<Int, Any?>(1 to "a", 5 to "b", 9 to "c")
        // Without clearOutside, key 20 outside 0..10 is ignored and other keys are kept; with it,
        // keys 1 and 9 outside 4..8 are evicted. retainRange returns the same instance when no key
        // falls outside.
        assertEquals<Map<Int, Any?>>(mapOf(1 to "a", 5 to "B", 9 to "c"), applyChanges(source, mapOf(5 to "B", 20 to "x"), 0..10, clearOutside = false))
        assertEquals<Map<Int, Any?>>(mapOf(5 to "B", 6 to "d"), applyChanges(source, mapOf(5 to "B", 6 to "d"), 4..8, clearOutside = true))
        assertEquals<Map<Int, Any?>>(mapOf(1 to "a", 5 to "b"), retainRange(source, 0..5))
        assertSame(source, retainRange(source, 0..9))
    }

    @Test
    fun duplicateKeysStayAtAllPositionsAndARefetchConfirmsTheConflict() {
        // Items are their own keys, so "a" placed at 5 and 7 is one key at two positions.
        val cache = RangeCache { it!! }
        val first = cache.applyUpdate(mapOf(5 to "a", 7 to "a", 8 to "b"), 0..9, evictOutOfRange = false, markChangedFromDirty = true)
        // The latest put of a key is its primary index and is held back with its key.
        assertEquals(setOf(5), first.newlyHidden)
        assertEquals<Map<*, *>>(mapOf(7 to "a", 8 to "b"), cache.changedKeys)
        assertEquals<Map<*, *>>(mapOf("a" to setOf(5, 7)), cache.getIndicesByItem())

        // Sending 5 to "a" again reports the conflict for both positions, and index 5 is then not
        // present.
        val refetched = cache.applyUpdate(mapOf(5 to "a"), 0..9, evictOutOfRange = false, markChangedFromDirty = true)
        assertEquals(listOf(ConfirmedConflict("a", setOf(5, 7))), refetched.confirmed)
        assertEquals(false, cache.isPresent(5))

        // After evicting 0..5, values and changedKeys each hold just 5 to "a".
        cache.evictRange(0..5)
        assertEquals<Map<Int, Any?>>(mapOf(5 to "a"), cache.values)
        assertEquals<Map<Int, Any?>>(mapOf(5 to "a"), cache.changedKeys)
    }
}
