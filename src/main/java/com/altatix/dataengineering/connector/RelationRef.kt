package com.altatix.dataengineering.connector

/** A relation a connector lists: a data file, or a table in a [namespace]. */
data class RelationRef(val name: String, val namespace: String? = null, val format: String? = null) {
    /** The dotted, readable name, such as `sales.orders`. */
    fun label(): String = listOfNotNull(namespace?.takeIf { it.isNotBlank() }, name).joinToString(".")
}
