/*
 * Builds a one-sentence English summary of an AggregateQuery, adding clauses for filters, shown
 * columns, grouping, measures and limit only when each is present. Filter values never appear in
 * the text; filterValues flattens them separately in filter order.
 */
package app.aggregate

import com.altatix.dataengineering.read.AggregateQuery

object QueryRenderer {

    // Plain-language summary of the query; filter values are shown as "?" placeholders.
    fun describe(query: AggregateQuery, source: String, sourceType: String): String {
        val parts = StringBuilder()
        parts.append("Scan ").append(source).append(" (").append(sourceType).append(")")
        if (query.filters.isNotEmpty()) {
            parts.append(", keep rows where ").append(
                query.filters.joinToString(" and ") { filter ->
                    val op = filter.op
                    // Arity picks the form: none shows no placeholder, one shows a single "?", and
                    // any other arity renders as "in" with one "?" per value, e.g. "city in (?,
                    // ?)" for two values.
                    when (op.arity) {
                        0 -> "${filter.field} ${op.id}"
                        1 -> "${filter.field} ${op.id} ?"
                        else -> "${filter.field} in (${filter.values.joinToString { it.placeholder() }})"
                    }
                },
            )
        }
        if (query.columns.isNotEmpty()) {
            parts.append(", show ").append(query.columns.joinToString())
        }
        if (query.dimensions.isNotEmpty()) {
            parts.append(", group by ").append(
                query.dimensions.joinToString { hint ->
                    hint.bucket?.let { "${it.id}(${hint.field})" } ?: hint.field
                },
            )
        }
        if (query.measures.isNotEmpty()) {
            parts.append(", compute ").append(
                query.measures.joinToString {
                    "${it.aggregation.id}(${it.field ?: "*"})"
                },
            )
        }
        // The limit counts rows when plain columns are listed and groups otherwise.
        query.limit?.let { parts.append(", first ").append(it).append(if (query.columns.isNotEmpty()) " rows" else " groups") }
        parts.append('.')
        return parts.toString()
    }

    fun filterValues(query: AggregateQuery): List<String> = query.filters.flatMap { it.values }

    private fun String.placeholder(): CharSequence = "?"
}
