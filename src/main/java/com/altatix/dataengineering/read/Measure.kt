package com.altatix.dataengineering.read

/** An [aggregation] of [field]; a COUNT without a field counts rows. */
data class Measure(val aggregation: Aggregation, val field: String? = null, val alias: String? = null) {
    /** The result column's name: the alias, else `sum_amount`, or `count` for a count of rows. */
    fun output(): String = alias ?: field?.let { "${aggregation.id}_$it" } ?: aggregation.id
}
