/*
 * One named series of a plot, holding its placed points.
 */
package com.altatix.dataengineering.chart

data class PlotSeries(val name: String, val points: List<PlotPoint>)
