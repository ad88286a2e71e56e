/*
 * Validates a chart spec against its result table and renders both as a complete HTML page. mapKey
 * first asks ChartValidator whether the chart is drawable and stops with a 422 RequestException if
 * not. Otherwise it writes a heading, a source line, and, unless the kind is TABLE, a legend and
 * an SVG chart built from PlotBuilder's plot. It then adds notes, a collapsible values table and
 * the raw read text, and wraps everything with PageTemplate.document using lazily loaded CSS and
 * JS. Legend buttons and plotted shapes both carry the series index, as data-toggle and data-s.
 */
package app.aggregate

import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.Plot
import com.altatix.dataengineering.chart.PlotPoint
import com.altatix.dataengineering.chart.PlotSeries
import com.altatix.dataengineering.chart.Tick
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ResultTable
import com.altatix.dataengineering.render.ChartInput
import java.time.Instant
import java.util.Locale

/**
 * The interactive chart: a complete HTML page rendered from a structured chart spec —
 * SVG (axes, units, legend, tooltips) plus a data table. Dependency-free HTML/SVG
 * string builder.
 */
class ChartHtmlRenderer : KeyMapper<ChartInput> {
    /**
     * The plot area spans x 72 to 740 and y 20 to 328 inside a 760 by 380 viewBox, leaving margins
     * for the axis labels and titles.
     */
    private companion object {
        // SVG geometry (user units; the SVG scales to any width via viewBox).
        private const val Left = 72.0
        private const val Right = 740.0
        private const val Top = 20.0
        private const val Bottom = 328.0
        private const val Width = 760.0
        private const val Height = 380.0

        /**
         * Both resources are read on first use and then shared by every renderer instance.
         */
        val css: String by lazy { PageTemplate.readResource("chart.css") }
        val js: String by lazy { PageTemplate.readResource("chart.js") }
    }

    /**
     * Validation runs before any HTML is built, so an undrawable request produces no partial page.
     */
    override fun mapKey(input: ChartInput): String {
        val (spec, table) = input
        val report = ChartValidator.check(spec, table)
        if (!report.drawable) {
            // All validator problems are joined with single spaces into one error message.
            throw RequestException(
                422,
                "DATA_CHART",
                report.problems.joinToString(" "),
            )
        }
        // Without a title, labels or field names are used; with y field "count" and x field "day"
        // and no labels, the title is "count by day".
        val title = spec.title.ifBlank { "${spec.y.label ?: spec.y.field} by ${spec.x.label ?: spec.x.field}" }

        return buildString {
            append("<h1>").append(PageTemplate.escapeHtml(title)).append("</h1>")
            append("<div class=\"sub\">").append(PageTemplate.escapeHtml(describeSource(table))).append("</div>")
            // The TABLE kind skips PlotBuilder, the legend and the SVG, leaving only the notes and
            // the value table.
            if (spec.kind != ChartKind.TABLE) {
                val plot = PlotBuilder.plot(spec, table)
                append(legendHtml(plot))
                append("<div class=\"frame\">").append(svgChart(input, plot, title))
                append("<div id=\"tip\" class=\"tip\" hidden></div></div>")
            }
            // Validator notes come first, followed by the table's own note when it is not null.
            val notes = report.notes + listOfNotNull(table.note)
            if (notes.isNotEmpty()) {
                append("<ul class=\"notes\">").append(notes.joinToString("") { "<li>${PageTemplate.escapeHtml(it)}</li>" })
                append("</ul>")
            }
            // The values section starts expanded only for TABLE charts, where it is the sole view
            // of the data.
            append("<details").append(if (spec.kind == ChartKind.TABLE) " open" else "")
            append("><summary>Values (").append(table.rows.size).append(" rows)</summary>")
            append(tableHtml(table))
            append("</details>")
            // The raw read text is escaped and shown verbatim inside pre.
            append("<details><summary>Read</summary><pre>")
            append(PageTemplate.escapeHtml(table.native)).append("</pre></details>")
        }.let { body -> PageTemplate.document(title, body, css, js) }
    }

    /**
     * observedAt is taken as epoch milliseconds and printed by Instant as an ISO-8601 UTC
     * timestamp; 0 becomes "1970-01-01T00:00:00Z".
     */
    private fun describeSource(table: ResultTable): String {
        val parts = listOf(
            table.source,
            "${table.coverage.id} result",
            "read ${Instant.ofEpochMilli(table.observedAt)}",
        )
        return parts.joinToString(" · ")
    }

    private fun legendHtml(plot: Plot): String = buildString {
        append("<div class=\"legend\" role=\"group\" aria-label=\"Series\">")
        plot.series.forEachIndexed { index, series ->
            append("<button type=\"button\" aria-pressed=\"true\" data-toggle=\"").append(index).append("\">")
            // The swatch uses the same ColorPalette.cssVar(index) as the series shapes, so legend
            // and chart colours match.
            append("<i style=\"background:").append(ColorPalette.cssVar(index)).append("\"></i>")
            append(PageTemplate.escapeHtml(series.name)).append("</button>")
        }
        append("</div>")
    }

    private fun svgChart(input: ChartInput, plot: Plot, title: String): String {
        val kind = input.spec.kind
        val allPoints = plot.series.flatMap { it.points }
        val isBar = kind == ChartKind.BAR

        // Y domain: shared across series, clamped to include zero for bars and areas.
        val dataRange = plot.yRange() ?: (0.0..1.0)
        // Bars and areas must include zero; data spanning 5 to 20 gives a domain of 0 to 20, and
        // -10 to -2 gives -10 to 0.
        val zeroBased = kind == ChartKind.BAR || kind == ChartKind.AREA
        val domainLow = if (zeroBased) minOf(0.0, dataRange.start) else dataRange.start
        val domainHigh = if (zeroBased) maxOf(0.0, dataRange.endInclusive) else dataRange.endInclusive
        val yTicks = AxisTicks.ticks(domainLow, domainHigh)
        // The axis spans from the first to the last tick, so it can extend past the data; yTicks
        // must be non-empty or first() throws.
        val yLow = yTicks.first().value
        val yHigh = yTicks.last().value

        // Inverts the axis because SVG y grows downward; with ticks 0 to 20, value 5 maps to 20 +
        // 308 × 0.75 = 251.
        fun yPixel(value: Double): Double = Top + (Bottom - Top) * (1 - (value - yLow) / (yHigh - yLow))

        // X geometry: categorical band for bars, linear (time or number) otherwise.
        val categories = if (isBar) {
            // Each distinct x keeps the first label seen for it, and the categories are ordered by
            // x value, not by appearance.
            allPoints.map { it.x to it.xText }.distinctBy { it.first }.sortedWith(compareBy { it.first })
        } else {
            emptyList()
        }
        // Maps each x value to its band position, used to place every bar.
        val categoryIndex = categories.mapIndexed { index, (x, _) -> x to index }.toMap()
        // With four categories, each band is 668 / 4 = 167 units wide.
        val bandWidth = if (categories.isEmpty()) 0.0 else (Right - Left) / categories.size

        val xRange = plot.xRange() ?: (0.0..1.0)
        val xTicks = if (isBar) {
            // Thins category labels to about twelve; with 30 categories, every = 41 / 12 = 3, so
            // labels appear at indices 0, 3, …, 27. Tick values here are band indices, not x
            // values.
            val every = ((categories.size + 11) / 12).coerceAtLeast(1)
            categories.mapIndexedNotNull { index, (_, label) -> if (index % every == 0) Tick(index.toDouble(), label) else null }
        } else if (plot.xType == FieldType.TIME) {
            // Gaps are measured between sorted, de-duplicated timestamps from all series together.
            val epochs = allPoints.map { it.x }.distinct().sorted()
            val gaps = epochs.zipWithNext { a, b -> b - a }
            // minSeconds is the smallest spacing between distinct timestamps, or 0 with fewer than
            // two.
            TimeTicks.ticksBetween(xRange.start, xRange.endInclusive, minSeconds = gaps.minOrNull() ?: 0.0)
        } else {
            AxisTicks.ticks(xRange.start, xRange.endInclusive)
        }
        // Time and bar axes span exactly the data range, while numeric axes span the outer tick
        // values.
        val xLow = if (isBar || plot.xType == FieldType.TIME) xRange.start else xTicks.first().value
        val xHigh = if (isBar || plot.xType == FieldType.TIME) xRange.endInclusive else xTicks.last().value

        // When all x values are equal, every point sits at the centre, 406, instead of dividing by
        // zero; otherwise x 5 in 0 to 10 maps to 72 + 668 × 0.5 = 406.
        fun xPixel(value: Double): Double = if (xHigh == xLow) (Left + Right) / 2 else Left + (Right - Left) * (value - xLow) / (xHigh - xLow)
        // With band width 167, index 2 is centred at 72 + 167 × 2.5 = 489.5.
        fun barCenter(index: Int): Double = Left + bandWidth * (index + 0.5)

        return buildString {
            // The accessible label summarises series and point counts and points readers to the
            // table.
            val label = PageTemplate.escapeHtml("$title: ${plot.series.size} series, ${allPoints.size} points. The values are in the table below.")
            append("<svg class=\"chart\" viewBox=\"0 0 ").append(formatCoord(Width)).append(" ").append(formatCoord(Height))
            append("\" role=\"img\" aria-label=\"").append(label).append("\">")

            // Gridlines + Y labels.
            for (tick in yTicks) {
                // Each y tick draws a full-width gridline and a right-aligned label 8 units left
                // of the plot.
                val y = yPixel(tick.value)
                append("<line class=\"grid\" x1=\"").append(formatCoord(Left)).append("\" x2=\"").append(formatCoord(Right))
                append("\" y1=\"").append(formatCoord(y)).append("\" y2=\"").append(formatCoord(y)).append("\"/>")
                append("<text class=\"axis\" x=\"").append(formatCoord(Left - 8)).append("\" y=\"").append(formatCoord(y))
                append("\" text-anchor=\"end\" dominant-baseline=\"middle\">").append(PageTemplate.escapeHtml(tick.label)).append("</text>")
            }

            // X labels.
            for (tick in xTicks) {
                // Bar labels sit under their band centre, other labels at their mapped x, all 18
                // units below the plot.
                val x = if (isBar) barCenter(tick.value.toInt()) else xPixel(tick.value)
                append("<text class=\"axis\" x=\"").append(formatCoord(x)).append("\" y=\"").append(formatCoord(Bottom + 18))
                append("\" text-anchor=\"middle\">").append(PageTemplate.escapeHtml(tick.label)).append("</text>")
            }

            // Axis titles carry the units.
            val yTitle = listOfNotNull(input.spec.y.label ?: input.spec.y.field, input.spec.y.unit).joinToString(" · ")
            // Null parts are dropped before joining, so a y axis with label "Latency" and unit
            // "ms" reads "Latency · ms". The x title can also include the zone.
            append("<text class=\"axis title\" x=\"").append(formatCoord(Left)).append("\" y=\"10\">").append(PageTemplate.escapeHtml(yTitle)).append("</text>")
            val xTitle = listOfNotNull(input.spec.x.label ?: input.spec.x.field, input.spec.x.zone, input.spec.x.unit).joinToString(" · ")
            append("<text class=\"axis title\" x=\"").append(formatCoord(Right)).append("\" y=\"").append(formatCoord(Height - 4))
            append("\" text-anchor=\"end\">").append(PageTemplate.escapeHtml(xTitle)).append("</text>")

            // Plot elements, each point carrying its exact values for the tooltip.
            val unit = input.spec.y.unit.orEmpty()
            plot.series.forEachIndexed { index, series ->
                val color = ColorPalette.cssVar(index)
                // Series for which ColorPalette.isBeyondPalette is true get dashed strokes,
                // applied only to line paths.
                val dash = if (ColorPalette.isBeyondPalette(index)) " stroke-dasharray=\"5 3\"" else ""
                when (kind) {
                    ChartKind.BAR -> {
                        // Bars share 80% of the band, leaving 10% padding on each side; band 167
                        // with two series gives 66.8 each, offset 16.7 and 83.5 from the band
                        // start.
                        val barWidth = (bandWidth * 0.8) / plot.series.size
                        for (point in series.points) {
                            // Points with a missing y draw no bar, leaving an empty slot.
                            val y = point.y ?: continue
                            // getValue cannot miss, since categories were built from the points of
                            // every series.
                            val x = Left + bandWidth * categoryIndex.getValue(point.x) + bandWidth * 0.1 + barWidth * index
                            // Clamping against the zero line makes negative values hang below zero
                            // and positive values rise above it.
                            val top = yPixel(y).coerceAtMost(yPixel(0.0))
                            val bottom = yPixel(0.0).coerceAtLeast(yPixel(y))
                            append("<rect class=\"bar\" x=\"").append(formatCoord(x)).append("\" y=\"").append(formatCoord(top))
                            // Width and height never drop below 1, so zero-height and very narrow
                            // bars stay visible.
                            append("\" width=\"").append(formatCoord((barWidth - 1).coerceAtLeast(1.0)))
                            append("\" height=\"").append(formatCoord((bottom - top).coerceAtLeast(1.0)))
                            append("\" fill=\"").append(color).append("\"")
                                .append(dataAttributes(index, series, unit, point)).append("/>")
                        }
                    }
                    ChartKind.SCATTER -> {
                        // Scatter drops missing values and draws radius-4 points that carry
                        // tooltip data.
                        for (point in series.points.filter { it.y != null }) {
                            append("<circle class=\"pt\" cx=\"").append(formatCoord(xPixel(point.x))).append("\" cy=\"")
                                .append(formatCoord(yPixel(point.y!!))).append("\" r=\"4\" fill=\"").append(color).append("\"")
                                .append(dataAttributes(index, series, unit, point)).append("/>")
                        }
                    }
                    else -> {
                        // Lines and areas break at missing values rather than bridging across
                        // them.
                        val segments = splitSegments(series.points)
                        // Each area segment is closed through the zero baseline: down at the first
                        // x, along the points, down at the last x, then Z.
                        if (kind == ChartKind.AREA) {
                            for (segment in segments) {
                                val path = segment.joinToString(" ") { "L${formatCoord(xPixel(it.x))} ${formatCoord(yPixel(it.y!!))}" }
                                append("<path class=\"area\" data-s=\"").append(index).append("\" fill=\"").append(color).append("\" d=\"")
                                append("M").append(formatCoord(xPixel(segment.first().x))).append(" ").append(formatCoord(yPixel(0.0)))
                                append(" ").append(path).append(" L").append(formatCoord(xPixel(segment.last().x))).append(" ")
                                    .append(formatCoord(yPixel(0.0))).append(" Z\"/>")
                            }
                        }
                        // Lines are emitted after areas, so strokes draw on top of the fills.
                        for (segment in segments) {
                            val path = segment.mapIndexed { at, point ->
                                val command = if (at == 0) "M" else "L"
                                "$command${formatCoord(xPixel(point.x))} ${formatCoord(yPixel(point.y!!))}"
                            }.joinToString(" ")
                            append("<path class=\"line\" data-s=\"").append(index).append("\" stroke=\"").append(color).append("\"")
                                .append(dash).append(" d=\"").append(path).append("\"/>")
                        }
                        // Only these radius-3 points carry the tooltip attributes; paths carry
                        // just the series index in data-s.
                        for (point in series.points.filter { it.y != null }) {
                            append("<circle class=\"pt\" cx=\"").append(formatCoord(xPixel(point.x))).append("\" cy=\"")
                                .append(formatCoord(yPixel(point.y!!))).append("\" r=\"3\" fill=\"").append(color).append("\"")
                                .append(dataAttributes(index, series, unit, point)).append("/>")
                        }
                    }
                }
            }
            append("</svg>")
        }
    }

    /**
     * Every value is escaped for attribute use, and a missing yText becomes an empty data-y.
     */
    private fun dataAttributes(series: Int, data: PlotSeries, unit: String, point: PlotPoint): String =
        " data-s=\"$series\" data-n=\"${PageTemplate.escapeHtml(data.name)}\" " +
            "data-x=\"${PageTemplate.escapeHtml(point.xText)}\" " +
            "data-y=\"${PageTemplate.escapeHtml(point.yText ?: "")}\" " +
            "data-u=\"${PageTemplate.escapeHtml(unit)}\""

    /** Contiguous runs of non-missing points — gaps stay visible instead of being joined. */
    private fun splitSegments(points: List<PlotPoint>): List<List<PlotPoint>> {
        // For y values 1, null, 2, 3, the result is [[p0], [p2, p3]]; a one-point run yields a
        // path with only an M command.
        val segments = mutableListOf<List<PlotPoint>>()
        var current: MutableList<PlotPoint>? = null
        for (point in points) {
            if (point.y == null) {
                // Clearing the current run makes the next non-missing point start a new segment.
                current = null
                continue
            }
            // A new run is added to the result as soon as it is created, so later additions appear
            // there through the shared reference.
            val run = current ?: mutableListOf<PlotPoint>().also {
                segments.add(it)
                current = it
            }
            run.add(point)
        }
        return segments
    }

    private fun tableHtml(table: ResultTable): String = buildString {
        append("<table><thead><tr>")
        for (field in table.fields) {
            append("<th scope=\"col\">").append(PageTemplate.escapeHtml(field.name)).append("</th>")
        }
        append("</tr></thead><tbody>")
        for (row in table.rows) {
            append("<tr>")
            row.forEachIndexed { index, cell ->
                val numeric = table.fields[index].type == FieldType.NUMBER
                append(if (numeric) "<td class=\"n\">" else "<td>")
                // Missing cells render as a null marker, never as "0".
                append(cell?.let(PageTemplate::escapeHtml) ?: "<span class=\"null\">null</span>")
                append("</td>")
            }
            append("</tr>")
        }
        append("</tbody></table>")
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the JVM default locale is, and
     * values are rounded to one decimal, e.g. 251.0.
     */
    private fun formatCoord(value: Double): String = String.format(Locale.ROOT, "%.1f", value)
}
