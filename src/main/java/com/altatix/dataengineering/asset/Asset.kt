package com.altatix.dataengineering.asset

/** One node of the lineage graph: a table, model, file, dashboard or other data asset. */
data class Asset(
    val id: String,
    val kind: AssetKind,
    val name: String,
    val system: String,
    val description: String? = null,
    val source: SourceSpan? = null,
    val location: String? = null,
    val fields: List<Field> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
    val checksum: String? = null,
)
