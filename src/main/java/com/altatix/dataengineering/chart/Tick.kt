/*
 * A numeric value paired with its text label.
 */
package com.altatix.dataengineering.chart

data class Tick(val value: Double, val label: String)
