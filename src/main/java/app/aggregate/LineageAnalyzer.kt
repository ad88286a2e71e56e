package app.aggregate

import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.lineage.Impact
import com.altatix.dataengineering.lineage.ImpactedAsset

/**
 * Computes an [Impact] over a [LineageGraph]: a breadth-first walk downstream of the changed
 * assets, each affected asset carrying the shortest chain back to a changed one, plus any
 * cycle inside the affected region.
 *
 * The walk stops at an [AssetKind.UNRESOLVED] node: it is still an affected asset, but its
 * true downstream is unknown, so nothing past it is asserted.
 *
 * Seeds are visited in sorted order and results are sorted.
 */
object LineageAnalyzer {
    /** The downstream impact of [changedAssetIds] over [graph]. */
    fun impactOf(graph: LineageGraph, changedAssetIds: Collection<String>): Impact {
        // Unknown ids are dropped and duplicates removed. Sorting the seeds makes queue order, and
        // so the chosen parent edges, deterministic.
        val changed = changedAssetIds.filter { graph.findAsset(it) != null }.distinct().sorted()

        val distance = HashMap<String, Int>()
        val via = HashMap<String, Edge>()
        val queue = ArrayDeque<String>()
        for (seed in changed) {
            distance[seed] = 0
            queue.addLast(seed)
        }

        val unresolved = sortedSetOf<String>()
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // Distance 0 marks a seed. An UNRESOLVED seed is still expanded and is not reported as
            // unresolved.
            val isChangedSeed = distance.getValue(id) == 0
            if (!isChangedSeed && graph.findAsset(id)?.kind == AssetKind.UNRESOLVED) {
                unresolved.add(id)
                continue
            }
            for (edge in graph.outgoing(id)) {
                // The first discovery wins. In BFS this gives the shortest distance, and ties keep
                // the earliest-queued parent.
                if (edge.to !in distance) {
                    distance[edge.to] = distance.getValue(id) + 1
                    via[edge.to] = edge
                    queue.addLast(edge.to)
                }
            }
        }

        // Seeds are excluded. For A→B→C with A changed, B is direct at distance 1 and C is
        // indirect at distance 2.
        val affected = distance.keys
            .filter { distance.getValue(it) > 0 }
            .map { ImpactedAsset(it, distance.getValue(it), pathTo(it, via)) }
            .sortedWith(compareBy({ it.distance }, { it.id }))

        val (direct, indirect) = affected.partition { it.distance == 1 }

        // Circular dependencies inside the affected region.
        val cycles = CycleFinder.findCycles(graph.subgraph(distance.keys))

        return Impact(changed, direct, indirect, unresolved.toList(), cycles)
    }

    /** The edge chain from a seed to [id], reconstructed from BFS parents. */
    private fun pathTo(id: String, via: Map<String, Edge>): List<Edge> {
        val chain = ArrayList<Edge>()
        var cursor = via[id]
        while (cursor != null) {
            chain.add(cursor)
            // The walk ends at a seed, which has no parent edge.
            cursor = via[cursor.from]
        }
        // Reversed so the chain runs from the seed to [id].
        return chain.asReversed()
    }
}
