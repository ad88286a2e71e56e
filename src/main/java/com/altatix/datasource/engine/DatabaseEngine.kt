package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

/** The database engines a saved connection can name. [id] is the engine's stable, lowercase name. */
enum class DatabaseEngine(@get:JsonValue val id: String) {
    POSTGRESQL("postgresql"),
    COCKROACHDB("cockroachdb"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    SQLITE("sqlite"),
    SQLSERVER("sqlserver"),
    CLICKHOUSE("clickhouse"),
    ORACLE("oracle"),
    BIGQUERY("bigquery"),
    DUCKDB("duckdb"),
    REDSHIFT("redshift"),
    SNOWFLAKE("snowflake"),
    TRINO("trino"),
    REDIS("redis"),
}
