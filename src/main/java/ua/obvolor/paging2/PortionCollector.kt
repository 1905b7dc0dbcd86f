/*
 * Handles each portion map emitted by one window's source flow. The portion is either stored in
 * the repository or given to the loader, and then the window is marked Success in the page map,
 * once per portion.
 */
package ua.obvolor.paging2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import ua.obvolor.paging.Success

/**
 * The [FlowCollector] collecting one window's source flow within [openStream]'s
 * [CoroutineScope]: each emitted map is stored via the provided [PageRepository] or handed to its
 * loader, after which the window is published as loaded.
 */
internal class PortionCollector(
    private val pager: PageRepository,
    private val jobScope: CoroutineScope,
    private val collectScope: CoroutineScope,
    private val range: IntRange,
) : FlowCollector<Map<Int, Any?>> {
    /**
     * emit returns only after the portion is handled and the window is marked.
     */
    override suspend fun emit(value: Map<Int, Any?>) = emitPortion(value)

    /**
     * Stores [portion] directly when no loader is configured, otherwise hands it to the loader
     * together with [jobScope]'s job and [collectScope], and then publishes this window as
     * [Success] in [pageFlow].
     */
    private suspend fun emitPortion(portion: Map<Int, Any?>) {
        // An empty portion logs null..null as its key span.
        pager.logger.d { "onPortion(range=$range, count=${portion.size}, keys=${portion.keys.minOrNull()}..${portion.keys.maxOrNull()})" }
        val loader = pager.loader
        if (loader == null) {
            pager.storePortion(portion)
        } else {
            // job throws if jobScope's context holds no Job.
            val job = jobScope.coroutineContext.job
            loader.loadPages(portion, job, collectScope)
        }
        // Runs after every portion.
        pager.pageFlow.update { withWindow(it, range, Success) }
    }
}
