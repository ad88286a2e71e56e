package com.altatix.dataengineering.chart

import com.altatix.dataengineering.read.FieldType

/** A chart's placed points: x as seconds, numbers or category slots, per series. */
data class Plot(val xType: FieldType, val categories: List<String>, val series: List<PlotSeries>) {
    /** The span of every point's x, or null when there is no point. */
    fun xRange(): ClosedFloatingPointRange<Double>? = span(series.flatMap { s -> s.points.map { it.x } })

    /** The span of every non-missing y, or null when there is none. */
    fun yRange(): ClosedFloatingPointRange<Double>? = span(series.flatMap { s -> s.points.mapNotNull { it.y } })

    private fun span(values: List<Double>): ClosedFloatingPointRange<Double>? =
        if (values.isEmpty()) null else values.min()..values.max()
}
