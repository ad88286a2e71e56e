/*
 * Guesses a field type for each column from at most limit rows and returns those fields with the
 * number of rows sampled. Each non-empty value is counted separately as numeric, boolean and time.
 * A column gets a type only when every non-empty value passes that test, else TEXT. Columns keep
 * first-seen order.
 */
package app.aggregate

import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.read.FieldType

object SchemaInferrer {

    class ColumnStats(
        var nonEmptyCount: Int = 0,
        var numericCount: Int = 0,
        var timeCount: Int = 0,
        var booleanCount: Int = 0,
    )

    fun inferSchema(rows: Sequence<Map<String, String?>>, limit: Int): Pair<List<RelationField>, Int> {
        val columns = LinkedHashMap<String, ColumnStats>()
        var sampledRows = 0
        /**
         * Sequence.take throws on a negative limit, and a limit of zero samples nothing.
         */
        rows.take(limit).forEach { row ->
            sampledRows++
            row.forEach { (column, raw) ->
                val stats = columns.getOrPut(column) { ColumnStats() }
                // The column was registered above, so a column with only empty or null values
                // still appears, typed TEXT.
                if (raw.isNullOrEmpty()) return@forEach
                stats.nonEmptyCount++
                if (isNumeric(raw)) stats.numericCount++
                if (raw == "true" || raw == "false") stats.booleanCount++
                if (TimeBuckets.parseDateTime(raw) != null) {
                    stats.timeCount++
                }
            }
        }
        val inferred = columns.map { (column, stats) ->
            val type = when {
                stats.nonEmptyCount == 0 -> FieldType.TEXT
                // Check order settles overlaps: a column whose values all pass both the numeric
                // and time tests becomes NUMBER.
                stats.booleanCount == stats.nonEmptyCount -> FieldType.BOOLEAN
                stats.numericCount == stats.nonEmptyCount -> FieldType.NUMBER
                stats.timeCount == stats.nonEmptyCount -> FieldType.TIME
                else -> FieldType.TEXT
            }
            RelationField(column, "${type.id} (inferred)", type)
        }
        return inferred to sampledRows
    }

    fun isNumeric(raw: String): Boolean {
        // Rejects leading-zero forms like "007".
        val unsigned = raw.removePrefix("-")
        // For example "007" and "-012" are rejected, while "0", "0.5" and "-0.5" reach the parse.
        if (unsigned.length > 1 && unsigned[0] == '0' && unsigned[1].isDigit()) return false
        return raw.toBigDecimalOrNull() != null
    }
}
