package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/** An aggregate function; [numeric] ones need a number field. */
enum class Aggregation(@get:JsonValue val id: String, val numeric: Boolean) {
    COUNT("count", false),
    COUNT_DISTINCT("count_distinct", false),
    SUM("sum", true),
    AVG("avg", true),
    MIN("min", false),
    MAX("max", false),
}
