package com.altatix.dataengineering.lineage

/** A card's [layer] (column), [order] within it, and top-left corner. */
data class Placement(val id: String, val layer: Int, val order: Int, val x: Double, val y: Double)
