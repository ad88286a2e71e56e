package com.altatix.dataengineering.connector

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge

/** What one recognizer read from a folder. */
data class Recognition(
    val connector: String,
    val assets: List<Asset>,
    val edges: List<Edge>,
    val diagnostics: List<Diagnostic>,
)
