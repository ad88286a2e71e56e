package com.altatix.dataengineering.read

import com.altatix.dataengineering.connector.Binding

/** A validated read, translated to its [native] form with [params]; [digest] is what a run must name. */
data class PreparedRead(
    val binding: Binding,
    val query: AggregateQuery,
    val native: String,
    val params: List<String>,
    val fields: List<ResultField>,
    val digest: String,
)
