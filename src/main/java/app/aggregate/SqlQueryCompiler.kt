/*
 * Turns an aggregate query into one SELECT string plus its bound values. Plain columns, bucketed
 * dimensions and aggregated measures form the select list. Filters become a WHERE clause whose
 * values are appended to a parameter list in placeholder order, and dimensions drive GROUP BY and
 * ORDER BY. All engine-specific text comes from the SqlDialect passed in, and the limit is applied
 * last so the dialect can rewrite the whole statement.
 */
package app.aggregate

import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.SortBy
import com.altatix.dataengineering.read.sql.CompiledSql

/**
 * Compiles an [AggregateQuery] into a single grouped SELECT. Filter values are bound as `?` parameters.
 */
object SqlQueryCompiler {

    private val placeholder = "?"

    fun compile(query: AggregateQuery, dialect: SqlDialect): CompiledSql {
        val params = ArrayList<String>()

        // Each dimension becomes an (expression, alias) pair: the bare expression is repeated
        // verbatim in GROUP BY, while ORDER BY refers to the alias.
        val dimensionExprs = query.dimensions.map { d ->
            val column = dialect.quoteIdentifier(d.field)
            val expr = d.bucket?.let { dialect.truncateToBucket(column, it) } ?: column
            expr to dialect.quoteIdentifier(d.output())
        }
        val measureExprs = query.measures.map { m ->
            val argument = m.field?.let { dialect.quoteIdentifier(it) }
            val expr = when (m.aggregation) {
                // With no field, COUNT falls back to COUNT(*), counting every row in the group.
                Aggregation.COUNT -> "COUNT(${argument ?: "*"})"
                // COUNT_DISTINCT needs a field, and a null one throws here.
                Aggregation.COUNT_DISTINCT -> dialect.countDistinct(argument!!)
                Aggregation.SUM -> "SUM($argument)"
                Aggregation.AVG -> "AVG($argument)"
                Aggregation.MIN -> "MIN($argument)"
                Aggregation.MAX -> "MAX($argument)"
            }
            expr to dialect.quoteIdentifier(m.output())
        }

        val columnExprs = query.columns.map(dialect::quoteIdentifier)
        val aliasedSelectExprs = (dimensionExprs + measureExprs).map { (expr, alias) -> "$expr AS $alias" }
        val selectList = (columnExprs + aliasedSelectExprs).joinToString(", ")

        val sql = StringBuilder("SELECT $selectList FROM ${renderRelation(query.relation, dialect)}")

        // Filters are rendered left to right, so params receives values in the same order as their
        // ? placeholders.
        if (query.filters.isNotEmpty()) {
            sql.append(" WHERE ").append(query.filters.joinToString(" AND ") { renderFilter(it, dialect, params) })
        }

        // Without dimensions there is no GROUP BY, so explicit ordering is emitted only here, and
        // only when plain columns are selected.
        if (columnExprs.isNotEmpty() && dimensionExprs.isEmpty() && query.order.isNotEmpty()) {
            sql.append(" ORDER BY ").append(query.order.joinToString(", ") { renderSortKey(it, dialect) })
        }

        if (dimensionExprs.isNotEmpty()) {
            sql.append(" GROUP BY ").append(dimensionExprs.joinToString(", ") { (expr, _) -> expr })

            // Explicit sort keys come first, then every dimension not already sorted on.
            val orderedColumns = query.order.map { it.column }.toSet()
            // For example, order [b DESC] with dimensions a and b yields ORDER BY "b" DESC, "a";
            // dimensions are matched against sort keys by output alias.
            val orderClauses = query.order.map { (dialect.quoteIdentifier(it.column) + if (it.descending) " DESC" else "") } +
                    query.dimensions
                        .filter { it.output() !in orderedColumns }
                        .map { d -> dialect.quoteIdentifier(d.output()) }
            sql.append(" ORDER BY ").append(orderClauses.joinToString(", "))
        }

        // The dialect receives the finished statement, so it can either append a clause (LIMIT,
        // FETCH FIRST) or rewrite the head (TOP).
        val compiled = query.limit?.let { dialect.applyLimit(sql.toString(), it) } ?: sql.toString()
        return CompiledSql(compiled, params)
    }

    /**
     * Quotes each dotted part of [relation] individually and rejoins with a bare dot.
     * A blank namespace is left out.
     */
    private fun renderRelation(relation: RelationRef, dialect: SqlDialect): String {
        val namespace = relation.namespace?.takeIf { it.isNotBlank() }
        return listOfNotNull(namespace, relation.name).joinToString(".") { part -> dialect.quoteIdentifier(part) }
    }

    private fun renderFilter(filter: Filter, dialect: SqlDialect, params: MutableList<String>): String {
        val column = dialect.quoteIdentifier(filter.field)
        return when (filter.op) {
            FilterOp.EQ -> bindComparison(params, filter, column, "=")
            FilterOp.NE -> bindComparison(params, filter, column, "<>")
            FilterOp.LT -> bindComparison(params, filter, column, "<")
            FilterOp.LE -> bindComparison(params, filter, column, "<=")
            FilterOp.GT -> bindComparison(params, filter, column, ">")
            FilterOp.GE -> bindComparison(params, filter, column, ">=")
            FilterOp.IS_NULL -> "$column IS NULL"
            FilterOp.NOT_NULL -> "$column IS NOT NULL"
            FilterOp.IN -> {
                // Every IN value is bound with one ? each, so three values give IN (?, ?, ?).
                params += filter.values
                val holes = filter.values.joinToString(", ") { placeholder }
                "$column IN ($holes)"
            }
        }
    }

    private fun bindComparison(
        params: MutableList<String>,
        filter: Filter,
        column: String,
        operator: String,
    ): String {
        // single() throws unless exactly one value is present, so a comparison filter with zero or
        // several values fails here.
        params += filter.values.single()
        return "$column $operator $placeholder"
    }

    private fun renderSortKey(sort: SortBy, dialect: SqlDialect): String =
        dialect.quoteIdentifier(sort.column) + if (sort.descending) " DESC" else ""
}
