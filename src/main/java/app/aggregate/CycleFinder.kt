package app.aggregate

/**
 * Strongly connected components of the lineage graph — i.e. actual dependency cycles.
 *
 * Iterative Tarjan with an explicit DFS stack. Assets are visited in graph order and
 * neighbors in edge order, so component discovery is deterministic.
 */
object CycleFinder {

    /**
     * Every cycle (SCC with more than one asset, or a self-loop) as a sorted list of
     * asset ids, with the resulting cycles ordered by their first id.
     */
    fun findCycles(graph: LineageGraph): List<List<String>> {
        val index = HashMap<String, Int>()
        val lowLink = HashMap<String, Int>()
        val onStack = HashSet<String>()
        val tarjanStack = ArrayDeque<String>()
        val cycles = ArrayList<List<String>>()
        var counter = 0

        for (start in graph.assets) {
            if (start.id in index) continue

            // Explicit DFS stack of (node, neighbor iterator) frames.
            val frames = ArrayDeque<DfsFrame>()
            // visit pushes a frame and returns the next free index.
            counter = visit(start.id, counter, index, lowLink, tarjanStack, onStack, frames, graph)
            while (frames.isNotEmpty()) {
                val frame = frames.last()
                if (frame.neighbors.hasNext()) {
                    val next = frame.neighbors.next()
                    if (next !in index) {
                        counter = visit(next, counter, index, lowLink, tarjanStack, onStack, frames, graph)
                    } else if (next in onStack) {
                        // For a back edge to a node still on the stack, its index is taken, not
                        // its lowLink. Nodes already popped into a finished component are ignored.
                        lowLink[frame.node] = minOf(lowLink.getValue(frame.node), index.getValue(next))
                    }
                } else {
                    frames.removeLast()
                    // The child is finished, so its lowLink is carried up to the parent frame.
                    frames.lastOrNull()?.let { parent ->
                        lowLink[parent.node] = minOf(lowLink.getValue(parent.node), lowLink.getValue(frame.node))
                    }
                    // A lowLink equal to its index makes this node a component root. Everything
                    // above it on tarjanStack belongs to that component.
                    if (lowLink[frame.node] == index[frame.node]) {
                        val component = ArrayList<String>()
                        while (true) {
                            val member = tarjanStack.removeLast()
                            onStack.remove(member)
                            component.add(member)
                            if (member == frame.node) break
                        }
                        val selfLoop =
                            component.size == 1 && graph.outgoing(frame.node).any { edge -> edge.to == frame.node }
                        if (component.size > 1 || selfLoop) {
                            cycles.add(component.sorted())
                        }
                    }
                }
            }
        }

        // Components are never empty and are already sorted, so first() is the smallest id.
        return cycles.sortedBy { it.first() }
    }

    private class DfsFrame(val node: String, val neighbors: Iterator<String>)

    private fun visit(
        node: String,
        counter: Int,
        index: HashMap<String, Int>,
        lowLink: HashMap<String, Int>,
        tarjanStack: ArrayDeque<String>,
        onStack: HashSet<String>,
        frames: ArrayDeque<DfsFrame>,
        graph: LineageGraph,
    ): Int {
        index[node] = counter
        lowLink[node] = counter
        tarjanStack.addLast(node)
        onStack.add(node)
        /**
         * distinct collapses parallel edges, such as the same endpoints with different roles, so
         * each neighbor is examined once per frame.
         */
        frames.addLast(DfsFrame(node, graph.outgoing(node).map { it.to }.distinct().iterator()))
        return counter + 1
    }
}
