package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

class ClickHouseDialect : SqlDialect {

    override val id: String = "clickhouse"

    override fun quoteIdentifier(column: String): String =
        // Backslashes are doubled first so a backslash in the name cannot cancel the
        // escaping of a backquote.
        "`" + column.replace("\\", "\\\\").replace("`", "\\`") + "`"

    /**
     * There is no cast here, so the expression must already be a Date or DateTime.
     */
    override fun truncateToBucket(expression: String, bucket: TimeBucket): String = when (bucket) {
        TimeBucket.HOUR -> "toStartOfHour(${expression})"
        TimeBucket.DAY -> "toStartOfDay(${expression})"
        // toMonday, toStartOfMonth and toStartOfYear return a Date, while the hour and day buckets
        // keep a DateTime.
        TimeBucket.WEEK -> "toMonday(${expression})"
        TimeBucket.MONTH -> "toStartOfMonth(${expression})"
        TimeBucket.YEAR -> "toStartOfYear(${expression})"
    }

    /**
     * uniqExact gives an exact count, unlike the approximate uniq.
     */
    override fun countDistinct(expression: String): String = "uniqExact(${expression})"
}
