package com.altatix.dataengineering.render

import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.read.ResultTable

/** The chart renderer's input: a [spec] and the [table] it is drawn from. */
data class ChartInput(val spec: ChartSpec, val table: ResultTable)
