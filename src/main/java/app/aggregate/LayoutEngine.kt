/*
 * Computes a left-to-right layered drawing of the lineage graph's assets. buildLayout first drops
 * back edges found by an iterative depth-first walk. It then places each asset in a layer equal to
 * its longest path from a source and orders each layer by barycenter sweeps. Finally it turns
 * layer and rank into pixel coordinates. assignLayers relies on the edge map from breakCycles
 * being acyclic, since a node left on a cycle never reaches zero in-degree.
 */
package app.aggregate

import com.altatix.dataengineering.lineage.Layout
import com.altatix.dataengineering.lineage.Placement
import kotlin.math.max

/**
 * Layered-DAG layout for the lineage graph. Cycles are broken with an explicit stack instead of
 * recursion, layers come from a longest-path pass, and nodes within a layer are ordered by
 * barycenter sweeps.
 */
object LayoutEngine {
    fun buildLayout(graph: LineageGraph): Layout {
        val ids = graph.assets.map { it.id }
        val ranks = assignLayers(ids, breakCycles(graph, ids))
        val widestRank = ranks.maxOfOrNull { it.size } ?: 0
        // Nodes are 56 high with 20-pixel gaps and a 24-pixel margin on each side, so a widest
        // layer of 3 gives 48 + 168 + 40 = 256.
        val height = 48.0 + widestRank * 56.0 +
            (widestRank - 1).coerceAtLeast(0) * 20.0
        val placements = mutableListOf<Placement>()
        for ((layer, ordered) in ranks.withIndex()) {
            val rankHeight = ordered.size * 56.0 +
                (ordered.size - 1).coerceAtLeast(0) * 20.0
            // Centre each layer vertically within the tallest layer.
            val top = 24.0 + (height - 48.0 - rankHeight) / 2
            // Layers sit 316 apart (220 node width plus a 96 gap) and ranks sit 76 apart (56 plus
            // 20).
            ordered.forEachIndexed { rank, id ->
                placements += Placement(
                    id,
                    layer,
                    rank,
                    24.0 + layer * 316.0,
                    top + rank * 76.0,
                )
            }
        }
        // Three layers give 48 + 660 + 192 = 900.
        val width = 48.0 + ranks.size * 220.0 +
            (ranks.size - 1).coerceAtLeast(0) * 96.0
        // Placements are sorted by id so the output order does not depend on the barycenter
        // ordering; the trailing 220 and 56 match the node sizes used above.
        return Layout(
            placements.sortedBy(Placement::id),
            width,
            height,
            220.0,
            56.0,
        )
    }

    /** Depth-first walk that keeps every edge except those pointing back to a node still on the stack. */
    private fun breakCycles(graph: LineageGraph, ids: List<String>): Map<String, List<String>> {
        // 1 = on the stack, 2 = finished
        val state = HashMap<String, Int>()
        val reduced = HashMap<String, MutableList<String>>()
        // Successor lists are deduplicated, so a repeated edge yields one kept edge and one
        // in-degree count.
        val successors = ids.associateWith { id -> graph.outgoing(id).map { it.to }.distinct() }
        for (rootId in ids) {
            if (state[rootId] != null) continue
            // Each stack entry carries its own iterator, so returning to a node resumes with its
            // next unvisited target without recursion.
            val stack = ArrayDeque<Pair<String, Iterator<String>>>()
            state[rootId] = 1
            stack.addLast(rootId to successors.getValue(rootId).iterator())
            while (stack.isNotEmpty()) {
                val (id, targets) = stack.last()
                if (!targets.hasNext()) {
                    state[id] = 2
                    stack.removeLast()
                    continue
                }
                val target = targets.next()
                when (state[target]) {
                    // The target is still on the stack, so this edge closes a cycle and is
                    // dropped.
                    1 -> Unit
                    // Edges to finished nodes cannot close a cycle and are kept.
                    2 -> reduced.getOrPut(id, ::mutableListOf).add(target)
                    else -> {
                        reduced.getOrPut(id, ::mutableListOf).add(target)
                        state[target] = 1
                        stack.addLast(target to successors.getValue(target).iterator())
                    }
                }
            }
        }
        return reduced
    }

    private fun assignLayers(ids: List<String>, successors: Map<String, List<String>>): List<List<String>> {
        val remaining = HashMap<String, Int>()
        successors.values.flatten().forEach { remaining[it] = (remaining[it] ?: 0) + 1 }
        val depth = HashMap<String, Int>()
        // Kahn-style pass in which depth is the maximum over predecessors, so with a→b, a→c and
        // b→c, c lands at depth 2.
        val ready = ArrayDeque(ids.filter { (remaining[it] ?: 0) == 0 })
        ready.forEach { depth[it] = 0 }
        while (ready.isNotEmpty()) {
            val id = ready.removeFirst()
            for (target in successors[id].orEmpty()) {
                depth[target] = max(depth[target] ?: 0, depth.getValue(id) + 1)
                remaining[target] = remaining.getValue(target) - 1
                if (remaining.getValue(target) == 0) ready.addLast(target)
            }
        }
        // An empty graph has no depths and yields zero layers.
        val layerCount = (depth.values.maxOrNull() ?: -1) + 1
        val ranks = MutableList(layerCount) { mutableListOf<String>() }
        for (id in ids) ranks[depth.getValue(id)].add(id)
        val predecessors = HashMap<String, MutableList<String>>()
        for ((source, targets) in successors) {
            for (target in targets) predecessors.getOrPut(target, ::mutableListOf).add(source)
        }
        val orderKey = HashMap<String, Double>()
        // Keys are spread inside (0,1) so layers of different sizes compare; two nodes get 0.25
        // and 0.75.
        ranks.forEach { rank -> normalizePositions(orderKey, rank) }
        // Even passes sweep rightward from layer 1 using predecessor keys, and odd passes sweep
        // leftward using successor keys.
        repeat(6) { pass ->
            val upward = pass % 2 == 0
            val order = if (upward) 1 until ranks.size else ranks.size - 2 downTo 0
            for (rank in order) {
                val ordered = ranks[rank]
                val neighbours = ordered.associateWith { id ->
                    val fixed = if (upward) predecessors[id].orEmpty()
                    else successors[id].orEmpty()
                    // A node with no neighbours on the fixed side keeps its current key, and the
                    // stable sort keeps ties in their previous order.
                    if (fixed.isEmpty()) orderKey.getValue(id) else fixed.sumOf { orderKey.getValue(it) } / fixed.size
                }
                ordered.sortWith(compareBy { neighbours.getValue(it) })
                // Renormalizing right away lets the next layer in the sweep read the updated keys.
                normalizePositions(orderKey, ordered)
            }
        }
        return ranks
    }

    private fun normalizePositions(target: MutableMap<String, Double>, ordered: List<String>) {
        ordered.forEachIndexed { index, id -> target[id] = (index + 0.5) / ordered.size }
    }
}
