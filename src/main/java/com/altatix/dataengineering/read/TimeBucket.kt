package com.altatix.dataengineering.read

import com.fasterxml.jackson.annotation.JsonValue

/** A time grain; [id] is also PostgreSQL's `date_trunc` unit. */
enum class TimeBucket(@get:JsonValue val id: String) {
    HOUR("hour"),
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    YEAR("year"),
}
