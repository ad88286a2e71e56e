package com.altatix.dataengineering.read

/** Keeps the rows whose [field] satisfies [op] with [values]. */
data class Filter(val field: String, val op: FilterOp, val values: List<String> = emptyList())
