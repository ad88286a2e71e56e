package com.altatix.dataengineering

import com.altatix.dataengineering.chart.ChartSpec

/** A reviewed [read] and the chart [spec] drawn from its result. */
data class VisualizeRequest(val read: ReadRequest, val spec: ChartSpec)
