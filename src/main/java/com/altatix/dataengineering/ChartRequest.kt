package com.altatix.dataengineering

import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.read.ResultTable

/** A chart [spec] over a result [table]. */
data class ChartRequest(val spec: ChartSpec, val table: ResultTable)
