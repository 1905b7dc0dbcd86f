/*
 * Unit checks of planWindow, alignDown and resolveVisibleState with loadSize 10 and preloadSize 5,
 * each written as a fixed worked example of the expected plan or state.
 */
package ua.obvolor.paging2

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.runBlocking
import ua.obvolor.paging.LoadError
import ua.obvolor.paging.Loading
import ua.obvolor.paging.PagingMap
import ua.obvolor.paging.Success

class WindowRulesTest {
    private val config = StreamingPagerConfig(loadSize = 10, preloadSize = 5)

    @Test
    fun windowsAreAlignedClampedAndCutAtTheEdges() {
        // Index 25 with nothing open gives range 15..34 in chunks aligned to 10; an open 23..32
        // shifts the chunks to its alignment; near 0 the range clamps at 0 and a chunk is cut to
        // 0..2 before the open window; past a total of 95 the last chunk stops at 94; a total of 0
        // gives a null range with the single chunk 0..9.
        assertEquals(StreamWindowPlan(15..34, listOf(10..19, 20..29, 30..39)), planWindow(emptySet(), 25, 100, config))
        assertEquals(StreamWindowPlan(18..37, listOf(13..22, 23..32, 33..42)), planWindow(setOf(23..32), 25, 100, config))
        assertEquals(StreamWindowPlan(0..14, listOf(0..9, 10..19)), planWindow(emptySet(), 2, 100, config))
        assertEquals(StreamWindowPlan(0..17, listOf(0..2, 3..12, 13..22)), planWindow(setOf(3..12), 5, 100, config))
        assertEquals(StreamWindowPlan(85..94, listOf(80..89, 90..94)), planWindow(emptySet(), 500, 95, config))
        assertEquals(StreamWindowPlan(null, listOf(0..9)), planWindow(emptySet(), 7, 0, config))
        // alignDown of 3 with loadSize 5 is 0.
        assertEquals(0, alignDown(3, 10, StreamingPagerConfig(loadSize = 5)))
    }

    @Test
    fun visibleStateCombinesSourceJobsAndCachedItems(): Unit = runBlocking {
        val e = IllegalStateException("boom")
        val map = PagingMap<String>(50, persistentMapOf(4 to "x")) {}
        // A source or window error is reported with the current index 7 in place of its own; a
        // pending source with uncached item 7 stays Loading, while cached item 4 gives Success.
        assertEquals(LoadError(e, 7), resolveVisibleState(LoadError(e, 3), null, map, 7))
        assertEquals(LoadError(e, 7), resolveVisibleState(Loading, mapOf(0..9 to LoadError(e, 2)), map, 7))
        assertEquals(Loading, resolveVisibleState(Loading, mapOf(0..9 to Success), map, 7))
        assertEquals(Success, resolveVisibleState(Loading, null, map, 4))
        // With the source successful, missing item 7 is Loading; a Loading window covering 7
        // outweighs an error on 7..7, but when the Loading window lies elsewhere the error wins;
        // an empty map gives Success.
        assertEquals(Loading, resolveVisibleState(Success, null, map, 7))
        assertEquals(Loading, resolveVisibleState(Success, mapOf(0..9 to Success, 5..14 to Loading, 7..7 to LoadError(e, 1)), map, 7))
        assertEquals(LoadError(e, 7), resolveVisibleState(Success, mapOf(0..9 to Success, 20..29 to Loading, 7..7 to LoadError(e, 1)), map, 7))
        assertEquals(Success, resolveVisibleState(Success, null, PagingMap.create(), 7))
    }
}
