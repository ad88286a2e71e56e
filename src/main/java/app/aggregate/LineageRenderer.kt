/*
 * Turns a LineageInput into one complete HTML page string. LayoutEngine gives each asset a
 * position, layer and order. The SVG draws edges first and then asset cards, so cards sit on top
 * of the edge ends. The asset list is sorted by the same layer and order. Each asset's upstream
 * and downstream ids go into a JSON script element for the page script. PageTemplate supplies
 * escaping, JSON embedding and the document shell, and the CSS and script text are loaded lazily
 * from bundled resources.
 */
package app.aggregate

import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.render.LineageInput
import java.util.Locale

/**
 * LineageRenderer -- renders a layered-DAG lineage graph as a standalone page:
 * an SVG of edges and asset cards, an asset list beside it, and the neighbor
 * data the page script reads.
 *
 * Uses [PageTemplate] for the document shell and shared escaping, so this file
 * owns only the lineage-specific markup.
 */
class LineageRenderer : KeyMapper<LineageInput> {
    /**
     * Builds three separate fragments (svg, list, body), places the SVG and list inside the body,
     * and passes the body to PageTemplate.document together with the lineage CSS and script.
     */
    override fun mapKey(input: LineageInput): String {
        val graph = input.graph
        val layout = LayoutEngine.buildLayout(graph)
        val W = layout.width
        val H = layout.height
        val cardW = layout.nodeWidth
        val cardH = layout.nodeHeight

        // ---- SVG: one <path> per edge (drawn first), then one <foreignObject>
        // card per node, painted over the edges.
        val svg = StringBuilder()
        svg.append("<svg class=\"lineage\" width=\"").append(formatCoord(W))
            .append("\" height=\"").append(formatCoord(H)).append("\" viewBox=\"0 0 ")
            .append(formatCoord(W)).append(" ").append(formatCoord(H))
            .append("\" role=\"img\" aria-label=\"")
            .append(
                PageTemplate.escapeHtml("Lineage: ${graph.assets.size} assets, ${graph.edges.size} edges. The list beside it reads the same.")
            )
            .append(
                "\"><defs><marker id=\"arrow\" viewBox=\"0 0 10 10\" " +
                    "refX=\"9\" refY=\"5\" markerWidth=\"7\" markerHeight=\"7\" " +
                    "orient=\"auto-start-reverse\"><path d=\"M0 0 L10 5 L0 10 z\"/></marker></defs>"
            )
        for (edge in graph.edges) {
            // An edge whose source or target has no layout position is dropped without notice, so
            // the drawn edge count can be lower than the count shown in the aria-label and
            // subtitle.
            val source = layout.of(edge.from) ?: continue
            val target = layout.of(edge.to) ?: continue
            val x1 = source.x + cardW
            val y1 = source.y + cardH / 2.0
            val x2 = target.x
            val y2 = target.y + cardH / 2.0
            // An edge leaves the middle of the source card's right side and enters the middle of
            // the target's left side. For example, with cardW 160, cardH 40, source at (0,0) and
            // target at (300,0): x1=160, y1=20, x2=300, and cp=max(40,70)=70, giving control
            // points (230,20) and (230,20). The 40 minimum keeps a visible curve when cards are
            // close or the target lies to the left.
            val cp = Math.max(40.0, Math.abs(x2 - x1) / 2.0)
            // The artifact and path are optional and drop out when null, so the tooltip holds from
            // one to three parts joined by a middle dot.
            val provenance = listOfNotNull(
                edge.role.id,
                edge.evidence.artifact,
                edge.evidence.path,
            ).joinToString(" \u00b7 ")
            // The r-<role id> class lets CSS style each edge by its role, and the legend below
            // reuses the same class.
            svg.append("<path class=\"edge r-").append(edge.role.id)
                .append("\" data-from=\"").append(PageTemplate.escapeHtml(edge.from))
                .append("\" data-to=\"").append(PageTemplate.escapeHtml(edge.to)).append("\" ")
                .append("marker-end=\"url(#arrow)\" d=\"M").append(formatCoord(x1))
                .append(" ").append(formatCoord(y1)).append(" C").append(formatCoord(x1 + cp))
                .append(" ").append(formatCoord(y1)).append(" ").append(formatCoord(x2 - cp))
                .append(" ").append(formatCoord(y2)).append(" ").append(formatCoord(x2))
                .append(" ").append(formatCoord(y2)).append("\">")
                .append("<title>").append(PageTemplate.escapeHtml(provenance)).append("</title></path>")
        }
        for (asset in graph.assets) {
            val p = layout.of(asset.id) ?: continue
            // The focus class is added only to the asset whose id equals input.focus; the null
            // entry is removed by listOfNotNull.
            val classes = listOfNotNull(
                "node",
                "k-${asset.kind.id}",
                if (asset.id == input.focus) "focus" else null,
            )
            svg.append("<g class=\"").append(classes.joinToString(" "))
                .append("\" data-id=\"").append(PageTemplate.escapeHtml(asset.id))
                .append("\" transform=\"translate(").append(formatCoord(p.x)).append(" ")
                .append(formatCoord(p.y)).append(")\">")
                .append("<foreignObject width=\"").append(formatCoord(cardW))
                .append("\" height=\"").append(formatCoord(cardH)).append("\">")
                .append("<div class=\"card\" style=\"--k:").append(ColorPalette.colorFor(asset.kind))
                .append("\" title=\"").append(PageTemplate.escapeHtml(asset.id)).append("\">")
                .append("<span class=\"kind\">").append(PageTemplate.escapeHtml(asset.kind.id)).append("</span>")
                .append("<span class=\"name\">").append(PageTemplate.escapeHtml(asset.name)).append("</span>")
                .append("</div></foreignObject></g>")
        }
        svg.append("</svg>")

        // ---- List: ordered by layer, then by order within the layer.
        val ordered = graph.assets.sortedWith(
            compareBy(
                { layout.of(it.id)?.layer },
                { layout.of(it.id)?.order },
            )
        )
        val list = StringBuilder("<nav class=\"list\" aria-label=\"Assets\"><ul>")
        for (asset in ordered) {
            list.append("<li><button type=\"button\" data-select=\"")
                .append(PageTemplate.escapeHtml(asset.id)).append("\"><i style=\"background:")
                .append(ColorPalette.colorFor(asset.kind)).append("\"></i>")
                .append(PageTemplate.escapeHtml(asset.name)).append(" <small>")
                .append(PageTemplate.escapeHtml(asset.kind.id)).append("</small></button></li>")
        }
        list.append("</ul></nav>")

        // ---- Neighborhood data for the details panel.
        val lookup = graph.assets.associateBy { it.id }
        // LinkedHashMap keeps graph.assets order in the JSON; if two assets share an id, the later
        // one overwrites the earlier one here and in lookup.
        val up = LinkedHashMap<String, List<String>>()
        val down = LinkedHashMap<String, List<String>>()
        for (asset in graph.assets) {
            up[asset.id] = graph.incoming(asset.id).map { it.from }
            down[asset.id] = graph.outgoing(asset.id).map { it.to }
        }
        val data = mapOf(
            "focus" to input.focus,
            "assets" to lookup,
            "up" to up,
            "down" to down,
        )

        val body = StringBuilder()
        body.append("<h1>").append(PageTemplate.escapeHtml(input.title)).append("</h1>")
        body.append("<div class=\"sub\">").append(graph.assets.size).append(" assets \u00b7 ")
            .append(graph.edges.size).append(" edges")
        // The note is optional; when it is absent, the subtitle ends after the edge count.
        input.note?.let { body.append(" \u00b7 ").append(PageTemplate.escapeHtml(it)) }
        body.append("</div>")
        body.append("<div class=\"legend\">")
        // The legend always shows these three roles, whichever roles the graph actually uses.
        for (role in listOf(EdgeRole.DERIVES, EdgeRole.TESTS, EdgeRole.CONSUMES)) {
            body.append("<span><svg width=\"28\" height=\"8\"><path class=\"edge r-")
                .append(role.id).append("\" d=\"M0 4 L28 4\"/></svg>").append(role.id)
                .append("</span>")
        }
        body.append("</div>")
        body.append("<div class=\"layout\"><div class=\"canvas\">").append(svg.toString())
            .append("</div>")
        body.append("<aside id=\"panel\" class=\"panel\" aria-live=\"polite\"></aside></div>")
        body.append(list.toString())
        body.append("<script type=\"application/json\" id=\"lineage-data\">")
            .append(PageTemplate.toSafeJson(data))
            .append("</script>")

        return PageTemplate.document(input.title, body.toString(), css, script)
    }

    /**
     * Locale.ROOT guarantees a period as the decimal separator in SVG numbers under any default
     * locale; for example, 12.345 becomes "12.3".
     */
    private fun formatCoord(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    // Lineage chrome, read once from the bundled `dataengineering/` resources.
    private companion object {
        // Each resource is read on first access and shared by every renderer; readResource throws
        // if the file is missing, and the failure surfaces on the first render.
        val css: String by lazy { loadLineageCss() }
        val script: String by lazy { loadLineageJs() }

        private fun loadLineageCss(): String = PageTemplate.readResource("lineage.css")
        private fun loadLineageJs(): String = PageTemplate.readResource("lineage.js")
    }
}
