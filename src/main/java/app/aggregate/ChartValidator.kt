/*
 * Checks a chart spec against its result table before drawing and gathers error and warning
 * messages into a ChartCheck. check first resolves the x, y and series columns through checkField,
 * then tests types by chart kind and the row cap. Any error at that stage returns early, because
 * later steps index columns that must exist. Only after that does it examine series count,
 * repeated x keys, missing y values and integers too large for a double. A TABLE chart stops after
 * column resolution.
 */
package app.aggregate

import com.altatix.dataengineering.chart.ChartCheck
import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.chart.Encoding
import com.altatix.dataengineering.chart.MissingPolicy
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ResultTable

import java.math.BigDecimal

/**
 * Cross-checks a chart spec against its result table. Errors mean the chart
 * is not drawn; warnings are reported alongside a drawn chart.
 */
internal object ChartValidator {
    /** Most rows a chart is drawn from. */
    private const val MAX_PLOT_POINTS = 5_000

    /** Beyond this a double cannot tell integers apart. */
    private val MAX_SAFE_INTEGER = BigDecimal("9007199254740991")

    /** Kinds whose segments join points in x order: an unordered x zigzags. */
    private val orderedKinds = setOf(ChartKind.LINE, ChartKind.AREA)

    fun check(spec: ChartSpec, table: ResultTable): ChartCheck {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        // Checking continues after a version error, so every error found is reported together.
        if (spec.version != 1) {
            errors += "Chart spec version ${spec.version} is not one this app draws (it draws 1)."
        }
        val xType = checkField(table, errors, spec.x, "x")
        val yType = checkField(table, errors, spec.y, "y")
        checkField(table, errors, spec.series, "series")
        // A table view has no axes, so only the version and missing columns can be errors for it.
        if (spec.kind == ChartKind.TABLE) return ChartCheck(errors, warnings)

        if (yType != null && yType != FieldType.NUMBER) {
            errors +=
                "y \"${spec.y.field}\" is ${yType.id}; a ${spec.kind.id} chart draws numbers."
        }
        // For example, a LINE or AREA with a text x is an error, while a BAR accepts any x type.
        if (xType != null &&
            spec.kind in orderedKinds &&
            xType != FieldType.TIME &&
            xType != FieldType.NUMBER
        ) {
            errors +=
                "x \"${spec.x.field}\" is ${xType.id}; a ${spec.kind.id} needs an ordered x (time or number). Draw categories as bars."
        }
        if (spec.kind == ChartKind.SCATTER && xType != null && xType != FieldType.NUMBER) {
            errors += "A scatter pairs two numbers; x \"${spec.x.field}\" is ${xType.id}."
        }
        if (table.rows.size > MAX_PLOT_POINTS) {
            errors +=
                "${table.rows.size} rows is more points than a chart can show ($MAX_PLOT_POINTS); aggregate to a coarser grain."
        }
        // Returning here guarantees that the x and y columns exist, so xIndex and yIndex below are
        // not negative.
        if (errors.isNotEmpty()) return ChartCheck(errors, warnings)

        val xIndex = table.column(spec.x.field)
        val yIndex = table.column(spec.y.field)
        val seriesIndex = spec.series?.let { table.column(it.field) } ?: -1
        val distinctSeries =
            if (seriesIndex < 0) 1 else table.rows.mapTo(HashSet()) { it[seriesIndex] }.size
        if (distinctSeries > 24) {
            errors +=
                "$distinctSeries series is more than a chart can tell apart (24); filter or group them first."
        }
        // Scatter points may share an x, so repeated keys are checked only for other kinds.
        if (spec.kind != ChartKind.SCATTER) {
            // Two rows with the same x (and series, if any) mean the result is
            // finer than the chart's grain.
            val keys = HashSet<Pair<String?, String?>>()
            val shared =
                table.rows.firstOrNull {
                    // HashSet.add returns false for a key already present, so firstOrNull stops at
                    // the first row that repeats an (x, series) pair. For example, two rows with x
                    // "A" and no series repeat the key ("A", null).
                    !keys.add(it[xIndex] to if (seriesIndex < 0) null else it[seriesIndex])
                }
            if (shared != null) {
                val at =
                    buildList {
                            add("${spec.x.field} = ${shared[xIndex]}")
                            spec.series?.let { add("${it.field} = ${shared[seriesIndex]}") }
                        }
                        .joinToString(", ")
                errors +=
                    "Two rows share $at: the result is finer than the chart's grain. Aggregate it, or add the column that tells them apart as the series."
            }
        }
        // Null y cells are counted here, but only the message depends on MissingPolicy; nothing is
        // changed.
        val missing = table.rows.count { it[yIndex] == null }
        if (missing > 0) {
            warnings +=
                if (spec.missing == MissingPolicy.ZERO) {
                    "$missing missing values are drawn as zero."
                } else {
                    "$missing missing values are gaps."
                }
        }
        // Integers past the safe double range are placed approximately, while
        // the table and tooltips still show them exactly.
        val large =
            table.rows.any { row ->
                val raw = row[yIndex]?.toBigDecimalOrNull()?.abs()
                // Only whole numbers are flagged. 1E+16 strips to scale -16 and counts, while
                // 9007199254740992.5 keeps scale 1 and does not.
                raw != null && raw > MAX_SAFE_INTEGER && raw.stripTrailingZeros().scale() <= 0
            }
        if (large) {
            warnings +=
                "Some values are past 9,007,199,254,740,991: their points are placed approximately; the table and tooltips show them exactly."
        }
        return ChartCheck(errors, warnings)
    }

    private fun checkField(
        table: ResultTable,
        errors: MutableList<String>,
        encoding: Encoding?,
        role: String,
    ): FieldType? {
        // A null encoding, such as an absent series, returns null without an error, and later
        // checks skip a null type.
        encoding ?: return null
        val index = table.column(encoding.field)
        // A negative index means the field is not in the table, and the error lists the table's
        // column names to help pick the right one.
        if (index < 0) {
            errors +=
                "$role \"${encoding.field}\" is not a column of the result (${table.fields.joinToString { it.name }})."
            return null
        }
        return table.fields[index].type
    }
}
