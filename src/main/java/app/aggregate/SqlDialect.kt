package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

/**
 * Per-engine SQL rendering: identifier quoting, time-bucket truncation, distinct counting and row limits.
 */
interface SqlDialect {
    val id: String

    /**
     * Embedded double quotes are doubled, so a"b renders as "a""b" and stays one identifier.
     */
    fun quoteIdentifier(name: String): String = "\"${name.replace("\"", "\"\"")}\""

    /** Render `expr` truncated to [bucket], ready to be both grouped and selected. */
    fun truncateToBucket(expr: String, bucket: TimeBucket): String

    fun countDistinct(expr: String): String = "COUNT(DISTINCT $expr)"

    fun applyLimit(sql: String, limit: Int): String = "$sql LIMIT $limit"
}
