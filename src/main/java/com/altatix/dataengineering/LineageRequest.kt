package com.altatix.dataengineering

import com.altatix.dataengineering.lineage.Direction

/** A lineage view around [focus] (an asset id, a file path or a name), [depth] steps in [direction]. */
data class LineageRequest(val focus: String?, val direction: Direction, val depth: Int, val tests: Boolean)
