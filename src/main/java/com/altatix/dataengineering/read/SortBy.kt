package com.altatix.dataengineering.read

/** Orders a read by one of its result columns. */
data class SortBy(val column: String, val descending: Boolean = false)
