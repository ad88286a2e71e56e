package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

/**
 * PostgreSQL and the engines that reuse its `date_trunc` syntax: CockroachDB, Redshift, DuckDB, Trino, Snowflake.
 */
class PostgreSqlDialect(override val id: String = "postgresql") : SqlDialect {

    // The bucket's id is passed straight through as the `date_trunc` unit name.
    override fun truncateToBucket(expr: String, bucket: TimeBucket): String =
        "date_trunc('${bucket.id}', $expr)"
}
