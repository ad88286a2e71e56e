package com.altatix.dataengineering.lineage

import com.altatix.dataengineering.asset.Edge
import app.aggregate.LineageGraph

/**
 * The assets and edges that were added, removed or changed between a base graph and a head graph.
 */
data class LineageDiff(
    val addedAssets: List<String>,
    val removedAssets: List<String>,
    val changedAssets: List<String>,
    val addedEdges: List<Edge>,
    val removedEdges: List<Edge>,
) {
    /**
     * The added and changed assets plus the targets of added and removed edges, sorted and kept only where
     * the asset exists in the [head] graph.
     */
    fun seeds(head: LineageGraph): Set<String> =
        (addedAssets + changedAssets + addedEdges.map { it.to } + removedEdges.map { it.to })
            .filterTo(sortedSetOf()) { head.findAsset(it) != null }

    /**
     * This empty companion object lets extension functions be declared on LineageDiff.Companion
     * and called as LineageDiff.name(...).
     */
    companion object
}
