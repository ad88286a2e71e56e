/*
 * Maps each DatabaseEngine to the dialect that renders SQL for it, building a new instance on
 * every call. Engines that share syntax get the same class under their own id, and a null result
 * tells the caller there is no SQL dialect to compile against.
 */
package app.aggregate

import com.altatix.datasource.engine.DatabaseEngine

object SqlDialectFactory {

    fun dialectFor(engine: DatabaseEngine): SqlDialect? = when (engine) {
        DatabaseEngine.POSTGRESQL -> PostgreSqlDialect()
        // CockroachDB uses the PostgreSQL date_trunc rendering, but under its own id.
        DatabaseEngine.COCKROACHDB -> PostgreSqlDialect("cockroachdb")

        DatabaseEngine.MYSQL -> MySqlDialect()
        DatabaseEngine.MARIADB -> MySqlDialect("mariadb")

        DatabaseEngine.SQLITE -> SqliteDialect()
        DatabaseEngine.SQLSERVER -> SqlServerDialect()
        DatabaseEngine.CLICKHOUSE -> ClickHouseDialect()
        DatabaseEngine.ORACLE -> OracleDialect()
        DatabaseEngine.BIGQUERY -> BigQueryDialect()

        // These reuse the PostgreSQL dialect under their own id.
        DatabaseEngine.DUCKDB -> PostgreSqlDialect("duckdb")
        DatabaseEngine.REDSHIFT -> PostgreSqlDialect("redshift")
        DatabaseEngine.SNOWFLAKE -> PostgreSqlDialect("snowflake")
        DatabaseEngine.TRINO -> PostgreSqlDialect("trino")

        // Redis is key/value, not SQL — nothing to compile against.
        DatabaseEngine.REDIS -> null
    }
}
