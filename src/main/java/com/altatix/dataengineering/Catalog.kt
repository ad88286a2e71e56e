package com.altatix.dataengineering

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Diagnostic
import app.aggregate.LineageGraph

/**
 * A built [LineageGraph] plus the diagnostics gathered while building it.
 *
 * [weight] gives a deterministic estimate of how much storage scanning this catalog would need.
 */
data class Catalog(
    val graph: LineageGraph,
    val diagnostics: List<Diagnostic>,
    /** The IDs of the recognizers involved in this build. */
    val recognizers: List<String>,
) {
    /**
     * Deterministic storage weight: a pure function of the graph's structure (its assets, their fields and
     * descriptions, and its edges).
     */
    fun weight(): Long = graph.assets.sumOf { asset: Asset ->
        ASSET_BASE_BYTES + asset.fields.size * COLUMN_BYTES + (asset.description?.length ?: 0) * DESC_BYTES_PER_CHAR
    } + graph.edges.size * EDGE_BYTES

    /**
     * Example weight: one asset with 3 fields and a 10-character description, plus one edge, is
     * 400 + 3*120 + 10*2 + 240 = 1020.
     */
    private companion object {
        const val ASSET_BASE_BYTES: Long = 400
        const val COLUMN_BYTES: Long = 120
        const val DESC_BYTES_PER_CHAR: Long = 2
        /**
         * Changing any of these constants changes every catalog's weight, so earlier results stop
         * being comparable.
         */
        const val EDGE_BYTES: Long = 240
    }
}
