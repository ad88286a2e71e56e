/*
 * Renders SQL for Oracle: each time bucket becomes TRUNC with an Oracle format model, and a row
 * limit becomes a trailing FETCH FIRST clause instead of the default LIMIT, while identifier
 * quoting stays the interface default.
 */
package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

class OracleDialect : SqlDialect {
    override val id = "oracle"

    override fun truncateToBucket(expr: String, bucket: TimeBucket): String = when (bucket) {
        TimeBucket.HOUR -> "TRUNC($expr, 'HH24')"
        TimeBucket.DAY -> "TRUNC($expr, 'DD')"
        // IW = ISO week, matching DATE_TRUNC('week', ...) on other engines.
        TimeBucket.WEEK -> "TRUNC($expr, 'IW')"
        TimeBucket.MONTH -> "TRUNC($expr, 'MM')"
        TimeBucket.YEAR -> "TRUNC($expr, 'YYYY')"
    }

    override fun applyLimit(sql: String, limit: Int): String = "$sql FETCH FIRST $limit ROWS ONLY"
}
