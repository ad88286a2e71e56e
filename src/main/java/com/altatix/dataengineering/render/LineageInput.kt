package com.altatix.dataengineering.render

import app.aggregate.LineageGraph

/** The renderer's input: a lineage [graph] plus its [focus] asset, a display [title] and an optional [note]. */
data class LineageInput(val graph: LineageGraph, val focus: String?, val title: String, val note: String? = null)
