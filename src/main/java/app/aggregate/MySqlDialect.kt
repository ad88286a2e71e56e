/*
 * Renders SQL for MySQL-family engines using backtick identifier quoting and time buckets built
 * from MySQL date functions. The id is a constructor argument, so another engine can reuse this
 * class under its own name.
 */
package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

class MySqlDialect(override val id: String = "mysql") : SqlDialect {
    /**
     * Embedded backticks are doubled, so a`b renders as `a``b`.
     */
    override fun quoteIdentifier(name: String): String = "`${name.replace("`", "``")}`"

    override fun truncateToBucket(expr: String, bucket: TimeBucket): String = when (bucket) {
        TimeBucket.HOUR -> "DATE_FORMAT($expr, '%Y-%m-%d %H:00:00')"
        TimeBucket.DAY -> "DATE($expr)"
        // WEEKDAY() is 0 for Monday, so subtracting it gives the Monday week start.
        TimeBucket.WEEK -> "DATE(DATE_SUB($expr, INTERVAL WEEKDAY($expr) DAY))"
        TimeBucket.MONTH -> "DATE_FORMAT($expr, '%Y-%m-01')"
        TimeBucket.YEAR -> "DATE_FORMAT($expr, '%Y-01-01')"
    }
}
