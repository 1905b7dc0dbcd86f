/*
 * Index arithmetic that plans which ranges to load around a position. planWindow clamps the start
 * and builds a minimal window of preloadSize on each side. It aligns chunks to an existing key
 * overlapping that window, or to zero, then takes the loadSize chunk holding the start. It widens
 * that chunk by preloadSize and lists, in ascending order, every chunk touching the wider window.
 * The other helpers measure gaps between ranges and rank ranges by side.
 */
package ua.obvolor.paging2

import kotlin.math.abs
import kotlin.math.floor

internal fun IntRange.overlaps(other: IntRange): Boolean = first <= other.last && last >= other.first

internal fun distanceBetween(
    left: IntRange,
    right: IntRange,
): Int {
    return when {
        left.overlaps(right) -> 0
        // The gap runs from last to first, so the adjacent ranges 0..4 and 5..9 give 1.
        left.last < right.first -> right.first - left.last
        right.last < left.first -> left.first - right.last
        else -> 0
    }
}

internal fun windowAround(
    centerIndex: Int,
    totalCount: Int,
    settings: StreamingPagerConfig,
): IntRange {
    // A total of zero counts as one index, so the valid range is 0..0 rather than empty, and
    // coerceIn does not throw.
    val validRange = 0 until totalCount.coerceAtLeast(1)
    val center = centerIndex.coerceIn(validRange)
    val start = (center - settings.preloadSize).coerceAtLeast(validRange.first)
    val end = (center + settings.preloadSize).coerceAtMost(validRange.last)
    return start..end
}

internal fun expandWindow(
    windowRange: IntRange,
    totalCount: Int,
    settings: StreamingPagerConfig,
): IntRange {
    val validRange = 0 until totalCount.coerceAtLeast(1)
    val start = (windowRange.first - settings.preloadSize).coerceAtLeast(validRange.first)
    val end = (windowRange.last + settings.preloadSize).coerceAtMost(validRange.last)
    return start..end
}

internal fun alignDown(
    target: Int,
    base: Int,
    settings: StreamingPagerConfig,
): Int {
    // floor, not integer division, keeps targets below base aligned downward: target 3, base 10,
    // loadSize 5 gives 10 + floor(-1.4) * 5 = 0, while truncation would give 5, which excludes 3.
    return base + floor((target - base).toDouble() / settings.loadSize).toInt() * settings.loadSize
}

internal fun chunkRange(
    startIndex: Int,
    base: Int,
    totalCount: Int,
    settings: StreamingPagerConfig,
): IntRange {
    val chunkStart = alignDown(target = startIndex, base = base, settings = settings).coerceAtLeast(0)
    val chunkEndExclusive =
        (chunkStart + settings.loadSize)
            .coerceAtMost(totalCount.coerceAtLeast(1))
    // Example: start 12, base 0, loadSize 10, total 15 gives 10 until 15.
    return chunkStart until chunkEndExclusive
}

internal fun planWindow(
    keys: Set<IntRange>,
    startIndex: Int,
    totalCount: Int,
    settings: StreamingPagerConfig,
): StreamWindowPlan {
    // With an empty total there is no window, and the plan just asks for the first loadSize
    // indices.
    if (totalCount == 0) {
        return StreamWindowPlan(
            window = null,
            chunks = listOf(0 until settings.loadSize),
        )
    }

    val clampedStart = startIndex.coerceIn(0, totalCount - 1)
    val minimal = windowAround(clampedStart, totalCount, settings)
    // Align to the nearest existing range that touches the minimal window, if any.
    val bestAnchor =
        keys
            .filter { it.overlaps(minimal) }
            .minByOrNull { key -> kotlin.math.abs(key.first - clampedStart) }
            ?.first
            ?: alignDown(target = clampedStart, base = 0, settings = settings)

    // Example with no keys, loadSize 10, preloadSize 5, total 100 and start 25: minimal 20..30,
    // anchor 20, requested 20..29, window 15..34, chunks 10..19, 20..29, 30..39.
    val requested = chunkRange(startIndex = clampedStart, base = bestAnchor, totalCount = totalCount, settings = settings)
    val window = expandWindow(windowRange = requested, totalCount = totalCount, settings = settings)
    return StreamWindowPlan(
        window = window,
        chunks = requested.chunksAround(window, totalCount, settings),
    )
}

internal fun IntRange.chunksAround(
    window: IntRange,
    totalCount: Int,
    settings: StreamingPagerConfig,
): List<IntRange> {
    // Chunks step by loadSize from the requested chunk and are kept while they touch the window,
    // so edge chunks may reach past it. Their ends are capped at totalCount - 1.
    val forward =
        buildList {
            var cursor = this@chunksAround.first + settings.loadSize
            while (cursor <= window.last) {
                add(cursor..(cursor + settings.loadSize - 1).coerceAtMost(totalCount - 1))
                cursor += settings.loadSize
            }
        }
    val backward =
        buildList {
            var cursor = this@chunksAround.first - settings.loadSize
            // A chunk that would start at a negative index is clamped to start at zero.
            while (cursor + settings.loadSize - 1 >= window.first) {
                add(cursor.coerceAtLeast(0)..(cursor + settings.loadSize - 1).coerceAtMost(totalCount - 1))
                cursor -= settings.loadSize
            }
        }
    return backward.reversed() + listOf(this) + forward
}

internal fun IntRange.overlapCost(
    active: IntRange,
    wantsRight: Boolean,
): Int {
    val delta = first - active.first
    // Example: active first 20, wantsRight, candidate first 30 costs 10, candidate first 15 costs
    // Int.MAX_VALUE / 2 + 5.
    val preferred = if (wantsRight) delta >= 0 else delta <= 0
    // Ranges on the other side are ranked after every preferred one.
    return if (preferred) abs(delta) else Int.MAX_VALUE / 2 + abs(delta)
}
