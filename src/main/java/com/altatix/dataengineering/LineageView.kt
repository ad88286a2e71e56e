package com.altatix.dataengineering

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge

/** The assets and edges shown around [focus], out of [totalAssets] visible ones, with a [note] when only part is shown. */
data class LineageView(
    val assets: List<Asset>,
    val edges: List<Edge>,
    val focus: String?,
    val totalAssets: Int,
    val diagnostics: List<Diagnostic>,
    val note: String?,
)
