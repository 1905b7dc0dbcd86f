/*
 * Drives StreamingPager against live window streams built over a MutableStateFlow of 250 strings,
 * counting open streams through onStart and onCompletion. Tests cover config checks, the first
 * window, moving windows by reading an index, live updates, shrinking the total, failures of the
 * total and window streams with retry, and duplicate item keys. Reads, data changes and retries
 * happen inside the predicate of first, so later emissions show their effect.
 */
package ua.obvolor.paging2

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.obvolor.paging.CacheSizeMessages
import ua.obvolor.paging.LoadError
import ua.obvolor.paging.Success

class StreamingPagerTest {
    /**
     * loadSize 20, preloadSize 20 and cacheSize 40 fix the window layout the expected ranges below
     * depend on; keyDebounceMs 0 removes the delay before a read takes effect.
     */
    private val config = StreamingPagerConfig(loadSize = 20, preloadSize = 20, cacheSize = 40, keyDebounceMs = 0)
    private val data = MutableStateFlow(List(250) { "item$it" })
    /**
     * Number of window streams being collected at the moment.
     */
    private var open = 0
    /**
     * Each window maps the whole list to the indices start until start + size, clipped to the list
     * size, so any change to data re-emits every open window.
     */
    private fun window(start: Int, size: Int): Flow<Map<Int, String>> =
        data.map { list -> (start until minOf(start + size, list.size)).associateWith { list[it] } }
            .onStart { open++ }.onCompletion { open-- }

    @Test
    fun configIsChecked() {
        val e = assertFailsWith<IllegalArgumentException> { StreamingPagerConfig(preloadSize = 60, cacheSize = 50) }
        assertEquals(CacheSizeMessages.cacheSizeMessage(50, "preloadSize", 60), e.message)
        // A negative keyDebounceMs is also rejected.
        assertFailsWith<IllegalArgumentException> { StreamingPagerConfig(keyDebounceMs = -1) }
    }

    @Test
    fun firstTotalStreamsPageZero(): Unit = runBlocking {
        val pager = StreamingPager<String, String>(config, MutableStateFlow(250), ::window)
        val snapshot = withTimeout(5000) { pager.flow.first { 0 in it.data.items && it.loadState == Success } }
        assertEquals(250, snapshot.data.generation)
        // Item 19 being present shows the first window covers at least 0..19.
        assertEquals("item19", snapshot.data.items[19])
    }

    @Test
    fun readLoadsAroundIndexClosesFarWindowsAndUpdatesLive(): Unit = runBlocking {
        val pager = StreamingPager<String, String>(config, MutableStateFlow(250), ::window)
        withTimeout(5000) {
            val moved = pager.flow.first { s ->
                if (0 in s.data.items) s.data.itemAt(200)
                // Once the window has moved to 200 and index 0 is gone, every item is rewritten
                // once, guarded by the unchanged value at 200; waiting for "item200!" proves open
                // windows deliver live updates.
                if (200 in s.data.items && 0 !in s.data.items && data.value[200] == "item200") data.value = data.value.map { "$it!" }
                s.data.items[200] == "item200!"
            }
            // Every remaining key lies within 40, the cacheSize, of index 200.
            assertTrue(moved.data.items.keys.all { it in 160..240 })
        }
    }

    @Test
    fun shrunkTotalDropsItemsPastTheEnd(): Unit = runBlocking {
        val total = MutableStateFlow(250)
        val pager = StreamingPager<String, String>(config, total, ::window)
        val shrunk = withTimeout(5000) {
            pager.flow.first { s ->
                if (0 in s.data.items) s.data.itemAt(110)
                // After item 110 has loaded successfully, the total shrinks from 250 to 100.
                if (110 in s.data.items && s.loadState == Success) total.value = 100
                // The windows at 60 and 80 stay open below the new end; those at 100 and 120 close.
                s.data.generation == 100 && s.loadState == Success && open == 2
            }
        }
        // Only items from the windows still open below the new end remain.
        assertTrue(shrunk.data.items.keys.all { it in 60..99 })
    }

    @Test
    fun failingStreamsShowLoadError(): Unit = runBlocking {
        var fail = true
        // The total stream throws until fail is cleared; retry(0) then reopens it and item 0 must
        // load.
        val total = flow { if (fail) error("no total") else emit(250) }
        val pager = StreamingPager<String, String>(config, total, ::window)
        withTimeout(5000) {
            val reopened = pager.flow.first { s ->
                if (s.loadState is LoadError && fail) {
                    assertEquals("no total", (s.loadState as LoadError).throwable.message)
                    fail = false
                    s.retry(0)
                }
                0 in s.data.items
            }
            assertEquals("item0", reopened.data.items[0])
        }
        // A second pager whose window starting at 0 fails while the total is 250 must surface that
        // error as its loadState.
        val broken = StreamingPager<String, String>(config, MutableStateFlow(250), source = { start, size ->
            if (start == 0) flow { error("no window") } else window(start, size)
        })
        val failed = withTimeout(5000) { broken.flow.first { it.data.generation == 250 && it.loadState is LoadError } }
        assertEquals("no window", (failed.loadState as LoadError).throwable.message)
    }

    @Test
    fun duplicateKeysShowAtAllPositionsAndCancelClosesWindows(): Unit = runBlocking {
        // Index 7 now holds "item3", the same key as index 3.
        data.value = data.value.mapIndexed { i, s -> if (i == 7) "item3" else s }
        val pager = StreamingPager<String, String>(config, MutableStateFlow(250), ::window) { it }
        val snapshot = withTimeout(5000) { pager.flow.first { it.data.items[3] == "item3" && it.data.items[7] == "item3" } }
        assertIs<ua.obvolor.paging.SuccessResult>(snapshot.data.itemAt(7))
        // first cancels the collection when it returns, and every window stream must have
        // completed by then, leaving open at 0.
        assertEquals(0, open)
    }
}
