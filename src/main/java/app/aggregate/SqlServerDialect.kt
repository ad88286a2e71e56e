/*
 * Renders SQL for SQL Server with bracket identifier quoting, time buckets built from DATEADD,
 * DATEDIFF and DATEFROMPARTS, and TOP in place of LIMIT.
 */
package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

class SqlServerDialect : SqlDialect {
    override val id = "sqlserver"
    override fun quoteIdentifier(name: String): String = "[${name.replace("]", "]]")}]"

    override fun truncateToBucket(expr: String, bucket: TimeBucket): String = when (bucket) {
        // Counting whole hours since day 0 and adding them back drops the minutes and seconds.
        TimeBucket.HOUR -> "DATEADD(hour, DATEDIFF(hour, 0, $expr), 0)"
        TimeBucket.DAY -> "CAST($expr AS date)"
        // 1900-01-01 is a Monday, so this gives ISO-style week start (Monday).
        TimeBucket.WEEK -> "DATEADD(day, (DATEDIFF(day, 0, $expr) / 7) * 7, CAST('19000101' AS date))"
        TimeBucket.MONTH -> "DATEFROMPARTS(YEAR($expr), MONTH($expr), 1)"
        TimeBucket.YEAR -> "DATEFROMPARTS(YEAR($expr), 1, 1)"
    }

    /**
     * Relies on the statement starting with "SELECT ", as the compiler's output does, and splices
     * TOP in right after it.
     */
    override fun applyLimit(sql: String, limit: Int): String = "SELECT TOP $limit " + sql.removePrefix("SELECT ")
}
