package app.aggregate

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.lineage.Direction

/**
 * The resolved, directed lineage graph.
 *
 * Every edge endpoint is guaranteed to resolve to an asset in the graph (dangling
 * endpoints materialize as [AssetKind.UNRESOLVED] placeholders), which lets the
 * algorithms ([CycleFinder], [LineageDepth]) work purely on a well-formed adjacency
 * structure.
 */
class LineageGraph private constructor(
    val assets: List<Asset>,
    val edges: List<Edge>,
) {
    /**
     * Ids are unique here because build de-duplicates them and subgraph only filters, so
     * associateBy drops nothing.
     */
    private val assetsById: Map<String, Asset> = assets.associateBy { it.id }
    /**
     * groupBy keeps edge order inside each list, so neighbor order follows the sorted edge list.
     */
    private val outgoingEdges: Map<String, List<Edge>> = edges.groupBy { it.from }
    private val incomingEdges: Map<String, List<Edge>> = edges.groupBy { it.to }

    fun findAsset(id: String): Asset? = assetsById[id]

    fun outgoing(id: String): List<Edge> = outgoingEdges[id] ?: emptyList()

    fun incoming(id: String): List<Edge> = incomingEdges[id] ?: emptyList()

    /** Edges adjacent to [id] in [direction]: incoming for upstream, outgoing otherwise. */
    fun edgesOf(id: String, direction: Direction): List<Edge> =
        if (direction == Direction.UPSTREAM) incoming(id) else outgoing(id)

    /**
     * The subgraph induced by the given asset ids: those assets plus every edge whose
     * both endpoints are retained, in this graph's order.
     */
    fun subgraph(ids: Set<String>): LineageGraph =
        LineageGraph(
            assets = assets.filter { it.id in ids },
            edges = edges.filter { it.from in ids && it.to in ids },
        )

    /**
     * A copy with every asset whose kind is in [kinds] removed (with its incident
     * edges).
     */
    fun withoutKinds(kinds: Set<AssetKind>): LineageGraph {
        // Only kinds are filtered here; subgraph then drops every edge that touches a removed id.
        val keep = assets.filter { it.kind !in kinds }.mapTo(HashSet()) { it.id }
        return subgraph(keep)
    }

    companion object {
        /** The graph with nothing in it. */
        private val EMPTY: LineageGraph = LineageGraph(emptyList(), emptyList())

        /**
         * Build the graph from flat asset/edge lists.
         * Assets are de-duplicated by id and edges by [Edge.key]; the first occurrence
         * wins. Dangling endpoints become [AssetKind.UNRESOLVED] placeholders. Output
         * ordering is deterministic: assets by id, edges by (from, to, role id).
         */
        fun build(
            assets: List<Asset>,
            edges: List<Edge>,
        ): LineageGraph {
            val assetMap = LinkedHashMap<String, Asset>()
            // Real assets are inserted before any placeholder, so for a shared id a real asset
            // always wins over an UNRESOLVED one.
            for (asset in assets) assetMap.putIfAbsent(asset.id, asset)

            val edgeMap = LinkedHashMap<Any, Edge>()
            // The first edge per key wins and later duplicates are dropped.
            for (edge in edges) edgeMap.putIfAbsent(edge.key(), edge)

            // Only de-duplicated edges are scanned. An endpoint missing from the asset list gets
            // one placeholder, which later edges reuse.
            for (edge in edgeMap.values) {
                for (endpoint in listOf(edge.from, edge.to)) {
                    if (assetMap[endpoint] == null) {
                        assetMap[endpoint] = unresolvedAsset(endpoint)
                    }
                }
            }

            // Sorting makes the output order independent of the input order, but which duplicate
            // survived still depends on the input.
            return LineageGraph(
                assets = assetMap.values.sortedBy { it.id },
                edges = edgeMap.values.sortedWith(compareBy({ it.from }, { it.to }, { it.role.id })),
            )
        }

        private fun unresolvedAsset(id: String): Asset {
            // For "db:sales.orders" the prefix is "db" and the name is "orders". With no ':', the
            // prefix is "" and the name is the text after the last '.'.
            val prefix = id.substringBefore(':', "")
            val remainder = id.substringAfter(':')
            val name = remainder.substringAfterLast('.')
            return Asset(
                id,
                AssetKind.UNRESOLVED,
                name,
                prefix,
            )
        }
    }
}
