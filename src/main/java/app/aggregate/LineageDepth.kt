package app.aggregate

import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.lineage.Direction

/**
 * Breadth-first depth from one asset through the lineage graph.
 *
 * BFS (rather than DFS) gives true shortest-hop distances. Traversal stops expanding
 * at an [AssetKind.UNRESOLVED] asset other than the start, but it is still reported
 * at its distance. [maxDepth] caps the walk.
 */
object LineageDepth {
    fun depths(
        graph: LineageGraph,
        start: String,
        direction: Direction,
        maxDepth: Int,
    ): Map<String, Int> {
        // An unknown start gives an empty map, not {start: 0}.
        if (graph.findAsset(start) == null) return emptyMap()

        if (direction == Direction.BOTH) {
            val up = depths(graph, start, Direction.UPSTREAM, maxDepth)
            val down = depths(graph, start, Direction.DOWNSTREAM, maxDepth)
            // An id reached in only one direction gets MAX_VALUE for the other, so minOf keeps its
            // real depth. The start is 0 in both.
            return (up.keys + down.keys).associateWith {
                val upDepth = up[it] ?: Int.MAX_VALUE
                val downDepth = down[it] ?: Int.MAX_VALUE
                minOf(upDepth, downDepth)
            }
        }

        val visited = LinkedHashMap<String, Int>()
        visited[start] = 0
        val queue = ArrayDeque<String>()
        queue.addLast(start)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val currentDepth = visited.getValue(current)
            // Nodes at maxDepth are recorded but not expanded, so maxDepth 0 returns only the
            // start.
            if (currentDepth >= maxDepth) continue
            if (current != start && graph.findAsset(current)?.kind == AssetKind.UNRESOLVED) continue
            for (edge in graph.edgesOf(current, direction)) {
                val next = if (direction == Direction.UPSTREAM) edge.from else edge.to
                if (next !in visited) {
                    visited[next] = currentDepth + 1
                    queue.addLast(next)
                }
            }
        }
        return visited
    }
}
