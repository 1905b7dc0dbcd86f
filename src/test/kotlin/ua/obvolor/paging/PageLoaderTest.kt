/*
 * Exercises PageLoader over a fixed list of 250 strings: argument checks, the first load around
 * index 0, moving the loaded range by reading an index, retry after a failing loader, refresh with
 * duplicate item keys, and mapped snapshot data. Each flow test waits with first under a timeout
 * and triggers its side effects (reads, retry, refresh) from inside the predicate. Later emissions
 * therefore show their effect, and first keeps testing snapshots until one matches.
 */
package ua.obvolor.paging

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PageLoaderTest {
    private val data = List(250) { "item$it" }
    /**
     * The end of the range is clamped to the last index, so a requested range reaching past 249
     * yields only the existing tail, for example 240..259 gives items 240 to 249.
     */
    private fun read(range: IntRange) = data.slice(range.first..minOf(range.last, data.lastIndex))

    @Test
    fun settingsAreChecked() {
        // A preloadSize of 60 above a cacheSize of 50 must be rejected with the message
        // CacheSizeMessages builds from those values; a loadSize of 0 is rejected as well.
        val e = assertFailsWith<IllegalArgumentException> { PageLoader<String, String>(preloadSize = 60, cacheSize = 50) { read(it) } }
        assertEquals(CacheSizeMessages.cacheSizeMessage(50, "preloadSize", 60), e.message)
        assertFailsWith<IllegalArgumentException> { PageLoader<String, String>(loadSize = 0) { read(it) } }
    }

    @Test
    fun pagesFlowLoadsAroundZero() = runBlocking {
        val loader = PageLoader<String, String>(keyDebounceMs = 0) { read(it) }
        val map = withTimeout(5000) { loader.pagesFlow.first { 0 in it.items } }
        // The generation of the first map equals the data size, 250.
        assertEquals(250, map.generation)
        assertEquals("item0", map.items[0])
    }

    @Test
    fun pagingFlowLoadsAroundReadIndexAndDropsBeyondCache() = runBlocking {
        val loader = PageLoader<String, String>(keyDebounceMs = 0) { read(it) }
        withTimeout(5000) {
            val moved = loader.pagingFlow.first { snapshot ->
                if (0 in snapshot.data.items) snapshot.data.itemAt(200)
                200 in snapshot.data.items && snapshot.prefetchState == Success
            }
            assertEquals(SuccessResult("item200"), moved.data.itemAt(200))
            // After the move to 200, no key below 100 may remain, so the items near 0 must have
            // been dropped.
            assertTrue(moved.data.items.keys.all { it in 100..249 })
        }
    }

    @Test
    fun retryLoadsAFailedRangeAgain() = runBlocking {
        var fail = true
        // With preloadSize and cacheSize 0 and fail still true, the first load throws "boom".
        val loader = PageLoader<String, String>(keyDebounceMs = 0, preloadSize = 0, cacheSize = 0) { r ->
            if (fail) error("boom") else read(r)
        }
        withTimeout(5000) {
            var error: LoadError? = null
            val loaded = loader.pagingFlow.first { snapshot ->
                (snapshot.loadState as? LoadError)?.takeIf { error == null }?.let {
                    error = it
                    fail = false
                    snapshot.retry(0)
                }
                0 in snapshot.data.items
            }
            assertEquals("boom", error?.throwable?.message)
            assertEquals("item0", loaded.data.items[0])
        }
    }

    @Test
    fun refreshReloadsAndKeepsDuplicateKeysAtAllPositions(): Unit = runBlocking {
        var source = data
        // The identity itemKey makes each string its own key.
        val loader = PageLoader<String, String>(keyDebounceMs = 0, itemKey = { it }) { r ->
            source.slice(r.first..minOf(r.last, source.lastIndex))
        }
        withTimeout(10000) {
            val refreshed = loader.pagingFlow.first { snapshot ->
                if (source === data && 0 in snapshot.data.items) {
                    // After the first load, every item changes and index 5 also receives "item3!",
                    // so positions 3 and 5 share one key after the refresh; the predicate waits
                    // until both show it.
                    source = data.mapIndexed { i, s -> if (i == 5) "item3!" else "$s!" }
                    loader.refresh()
                }
                snapshot.data.items[0] == "item0!" && snapshot.data.items[3] == "item3!" && snapshot.data.items[5] == "item3!"
            }
            assertIs<SuccessResult>(refreshed.data.itemAt(5))
        }
    }

    /**
     * Reading 200 through data produced by mapData must still trigger loading, and the generation
     * must survive the mapping; an empty PagingData reports Success for both states yet gives
     * LoadingResult from itemAt.
     */
    @Test
    fun mappedDataStillLoadsOnReadAndEmptyShowsNothing() = runBlocking {
        val loader = PageLoader<String, String>(keyDebounceMs = 0) { read(it) }
        val mapped = withTimeout(5000) {
            loader.pagingFlow.map { it.mapData { v -> (v as String).uppercase() } }.first { snapshot ->
                if (0 in snapshot.data.items) snapshot.data.itemAt(200)
                200 in snapshot.data.items
            }
        }
        assertEquals(SuccessResult("ITEM200"), mapped.data.itemAt(200))
        assertEquals(250, mapped.data.generation)
        val empty = PagingData.empty()
        assertTrue(empty.data.isEmpty)
        assertEquals(listOf(Success, Success), listOf(empty.loadState, empty.prefetchState))
        assertEquals(LoadingResult, empty.data.itemAt(3))
    }
}
