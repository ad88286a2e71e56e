package com.altatix.dataengineering.chart

import com.fasterxml.jackson.annotation.JsonValue

/** How a missing y value is drawn. */
enum class MissingPolicy(@get:JsonValue val id: String) {
    GAP("gap"),
    ZERO("zero"),
}
