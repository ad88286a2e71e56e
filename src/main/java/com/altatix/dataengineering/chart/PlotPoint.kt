package com.altatix.dataengineering.chart

/** A point placed at [x] and [y], keeping the cells' exact text for tooltips. */
data class PlotPoint(val x: Double, val xText: String, val y: Double?, val yText: String?)
