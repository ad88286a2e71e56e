package com.altatix.dataengineering.connector

/** A relation's fields; [sampledFromRows] when they were inferred from its first [sampledRowCount] rows. */
data class RelationSchema(
    val relation: RelationRef,
    val fields: List<RelationField>,
    val sampledFromRows: Boolean = false,
    val sampledRowCount: Int = 0,
) {
    fun field(name: String): RelationField? = fields.firstOrNull { it.name == name }
}
