package app.aggregate

import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.chart.MissingPolicy
import com.altatix.dataengineering.chart.Plot
import com.altatix.dataengineering.chart.PlotPoint
import com.altatix.dataengineering.chart.PlotSeries
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ResultTable

import java.time.ZoneOffset

/**
 * Builds a chart's plot data from a result. x and y are parsed to doubles for
 * placement only, while each point keeps the cells' text so tooltips and the
 * table show exactly what the result contains.
 *
 * Under MissingPolicy.ZERO a missing y becomes a literal "0"; otherwise the
 * point keeps no y value.
 */
internal object PlotBuilder {
    fun plot(spec: ChartSpec, table: ResultTable): Plot {
        val xIndex = table.column(spec.x.field)
        val yIndex = table.column(spec.y.field)
        val seriesIndex = spec.series?.let { table.column(it.field) } ?: -1
        // Precondition: x and y name columns of the table, as ChartValidator checks before a chart
        // is drawn.
        val xType = table.fields[xIndex].type
        val categories =
            when (xType) {
                // Time and number x are placed by value; any other x is placed
                // by its position among the distinct categories.
                FieldType.TIME,
                FieldType.NUMBER -> emptyList()
                else -> distinctCategories(spec, table, xIndex, yIndex)
            }
        val categoryPosition = HashMap<String, Double>()
        // Slots are 0, 1, 2, … in the order distinctCategories returns.
        categories.forEachIndexed { slot, category ->
            categoryPosition[category] = slot.toDouble()
        }
        // Keeps series in the order their first row appears.
        val buckets = LinkedHashMap<String, MutableList<PlotPoint>>()
        for (row in table.rows) {
            // A row with a null x yields no point under any policy.
            val xRaw = row[xIndex] ?: continue
            val xValue =
                when (xType) {
                    // Times are placed as epoch seconds read as UTC; text that does not parse
                    // gives null and the row is skipped.
                    FieldType.TIME -> TimeBuckets.parseDateTime(xRaw)?.toEpochSecond(ZoneOffset.UTC)?.toDouble()
                    FieldType.NUMBER -> xRaw.toBigDecimalOrNull()?.toDouble()
                    else -> categoryPosition[xRaw]
                }
            // An x that does not parse yields no point.
            if (xValue == null) continue
            val yRaw = row[yIndex]
                // Under ZERO a missing y is read as a literal 0.
                ?: if (spec.missing == MissingPolicy.ZERO) "0" else null
            val seriesName =
                if (seriesIndex < 0) spec.y.label ?: spec.y.field else row[seriesIndex] ?: "(none)"
            buckets.getOrPut(seriesName) { mutableListOf() } +=
                PlotPoint(
                    xValue,
                    xRaw,
                    yRaw?.toBigDecimalOrNull()?.toDouble(),
                    yRaw,
                )
        }
        val series =
            buckets.map { (name, points) ->
                PlotSeries(name, points.sortedWith(compareBy { it.x }))
            }
        return Plot(xType, categories, series)
    }

    private fun distinctCategories(
        spec: ChartSpec,
        table: ResultTable,
        xIndex: Int,
        yIndex: Int,
    ): List<String> {
        // distinct keeps first-seen order, which non-bar kinds use as is.
        val categories = table.rows.mapNotNull { it[xIndex] }.distinct()
        if (spec.kind != ChartKind.BAR) return categories
        val totals = HashMap<String, Double>()
        for (row in table.rows) {
            val category = row[xIndex] ?: continue
            // A missing or non-numeric y adds 0 to its category's total.
            totals[category] = (totals[category] ?: 0.0) + (row[yIndex]?.toBigDecimalOrNull()?.toDouble() ?: 0.0)
        }
        return categories.sortedWith(Comparator { a, b ->
            // Descending total; ties keep first-seen order.
            compareValues(totals[b] ?: 0.0, totals[a] ?: 0.0)
        })
    }
}
