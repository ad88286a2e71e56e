/*
 * The chart kinds a spec may name; id is their JSON name.
 */
package com.altatix.dataengineering.chart

import com.fasterxml.jackson.annotation.JsonValue

enum class ChartKind(@get:JsonValue val id: String) {
    LINE("line"),
    AREA("area"),
    BAR("bar"),
    SCATTER("scatter"),
    TABLE("table"),
}
