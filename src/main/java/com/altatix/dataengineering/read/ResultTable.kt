package com.altatix.dataengineering.read

/** A read's result: its rows as text, what it was read from ([source], the [native] read) and when, and a [note]. */
data class ResultTable(
    val fields: List<ResultField>,
    val rows: List<List<String?>>,
    val coverage: Coverage,
    val source: String,
    val native: String,
    val observedAt: Long,
    val note: String?,
) {
    /** The index of the column named [name], or -1 when there is none. */
    fun column(name: String): Int = fields.indexOfFirst { it.name == name }
}
