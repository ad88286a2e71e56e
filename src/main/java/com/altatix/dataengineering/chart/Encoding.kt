package com.altatix.dataengineering.chart

/** A result column on an axis, with the [label], [unit] and time [zone] its axis title shows. */
data class Encoding(val field: String, val label: String? = null, val unit: String? = null, val zone: String? = null)
