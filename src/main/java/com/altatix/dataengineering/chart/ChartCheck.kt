package com.altatix.dataengineering.chart

/** A chart spec's [problems] (errors: nothing is drawn) and [notes] (warnings shown beside a drawn chart). */
data class ChartCheck(val problems: List<String>, val notes: List<String>) {
    val drawable: Boolean get() = problems.isEmpty()
}
