package com.altatix.dataengineering.lineage

/** Where each card of a lineage page sits, and the size of the whole drawing and of a card. */
data class Layout(
    val placements: List<Placement>,
    val width: Double,
    val height: Double,
    val nodeWidth: Double,
    val nodeHeight: Double,
) {
    private val byId = placements.associateBy { it.id }

    fun of(id: String): Placement? = byId[id]
}
