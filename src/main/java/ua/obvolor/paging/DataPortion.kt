/*
 * Total item count plus the loaded values keyed by position.
 */
package ua.obvolor.paging

import kotlinx.collections.immutable.PersistentMap

data class DataPortion<out T>(
    val totalSize: Int,
    val values: PersistentMap<Int, Any?>,
)
