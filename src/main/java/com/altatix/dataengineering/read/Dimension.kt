package com.altatix.dataengineering.read

/** A grouping by [field], truncated to [bucket] when it is a time. */
data class Dimension(val field: String, val bucket: TimeBucket? = null, val alias: String? = null) {
    /** The result column's name: the alias, else the field. */
    fun output(): String = alias ?: field
}
