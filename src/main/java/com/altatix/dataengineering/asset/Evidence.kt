package com.altatix.dataengineering.asset

/** Where an edge was read: the declaring file [path], the [artifact] and when it was generated. */
data class Evidence(
    val kind: EvidenceKind,
    val path: String?,
    val artifact: String? = null,
    val observedAt: String? = null,
)
