/*
 * Turns column names and time-bucket truncation into BigQuery SQL text for the SqlDialect
 * contract, keeping no state between calls.
 */
package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

// BigQuery backtick-quotes identifiers and truncates times via TIMESTAMP_TRUNC on a value
// cast to TIMESTAMP.
class BigQueryDialect : SqlDialect {

    override val id: String = "bigquery"

    /**
     * Backslashes are doubled before backticks are escaped, so a name ending in a backslash cannot
     * escape the closing quote.
     */
    override fun quoteIdentifier(column: String): String =
        "`" + column.replace("\\", "\\\\").replace("`", "\\`") + "`"

    override fun truncateToBucket(expression: String, bucket: TimeBucket): String {
        val unit = when (bucket) {
            TimeBucket.HOUR -> "HOUR"
            TimeBucket.DAY -> "DAY"
            // WEEK(MONDAY) starts weeks on Monday instead of BigQuery's default Sunday.
            TimeBucket.WEEK -> "WEEK(MONDAY)"
            TimeBucket.MONTH -> "MONTH"
            TimeBucket.YEAR -> "YEAR"
        }
        return "TIMESTAMP_TRUNC(CAST(${expression} AS TIMESTAMP), $unit)"
    }
}
