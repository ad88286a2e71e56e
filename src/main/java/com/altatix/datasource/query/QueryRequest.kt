package com.altatix.datasource.query

/**
 * One statement to run on the saved connection [connectionId]: [params] bind its `?` placeholders in
 * order, [queryId] names the cursor later pages are fetched from, and each page holds at most [pageSize] rows.
 */
data class QueryRequest(
    val connectionId: String,
    val sql: String,
    val params: List<String>,
    val queryId: String,
    val pageSize: Int,
    val timeoutSeconds: Int,
)
