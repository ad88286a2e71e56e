package com.altatix.dataengineering.chart

/** What to draw from a result table: the [kind] of chart, its x and y columns, and an optional [series] column. */
data class ChartSpec(
    val version: Int,
    val kind: ChartKind,
    val x: Encoding,
    val y: Encoding,
    val series: Encoding? = null,
    val title: String = "",
    val missing: MissingPolicy = MissingPolicy.GAP,
)
