package com.altatix.dataengineering.lineage

import com.altatix.dataengineering.asset.Edge

/** An affected asset, [distance] steps downstream of a changed one along [path]. */
data class ImpactedAsset(val id: String, val distance: Int, val path: List<Edge>)
