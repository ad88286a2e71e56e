package app.aggregate

import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.sqlsource.GatewayRows
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import java.util.UUID

/**
 * Thin façade over [ConnectionResolver] + [QueryManager] that implements the sql-source
 * gateway contract. Connection resolution and metadata browsing live in [ConnectionResolver];
 * execution is [QueryManager]. Relation listing/describing are metadata reads that never
 * register a cursor.
 */
class SqlGateway(
    private val resolver: ConnectionResolver,
    private val queryManager: QueryManager,
) : SqlSourceGateway {
    /** The engine for a connection id. */
    override suspend fun openEngine(connectionId: String): DatabaseEngine = resolver.resolve(connectionId).profile.engine

    override suspend fun listGatewayRelations(connectionId: String): List<RelationRef> {
        val tree = resolver.browse(connectionId)
        return tree.schemas.flatMap { schema ->
            schema.tables.map { RelationRef(it.name, schema.name, it.kind) }
        }
    }

    override suspend fun getGatewayRelationSchema(connectionId: String, relation: RelationRef): RelationSchema {
        // A relation without a namespace is described with an empty namespace.
        val desc = resolver.describeTable(connectionId, relation.namespace ?: "", relation.name)
        val fields = desc.columns.map { c ->
            RelationField(c.name, c.type, FieldType.fromTypeName(c.type), c.nullable)
        }
        return RelationSchema(relation, fields)
    }

    /**
     * Pull up to [ReadBudget.maxRows] rows, closing the cursor when rows remain so it is not left
     * open. Reports more rows when rows remained past the budget.
     */
    override suspend fun readGatewayRows(connectionId: String, sql: String, params: List<String>, budget: ReadBudget): GatewayRows {
        val queryId = UUID.randomUUID().toString()
        // Pages hold at most 1,000 rows, so a larger budget is filled over several fetches.
        val first = queryManager.execute(
            QueryRequest(connectionId, sql, params, queryId, budget.maxRows.coerceAtMost(1_000), budget.timeoutSeconds)
        )
        val rows = first.rows.toMutableList()
        var page = first
        try {
            // Stops once the budget is reached. The last page may overshoot it.
            while (page.more && rows.size < budget.maxRows) {
                page = queryManager.fetchNext(page.id)
                rows.addAll(page.rows)
            }
        } finally {
            // Runs even when fetchNext throws. Then page still holds the last page that reported
            // more, so that cursor is closed.
            if (page.more) queryManager.closeCursor(page.id)
        }
        // Rows beyond the budget count as more. With maxRows 1,500 and 1,000-row pages, the loop
        // ends at 2,000 rows, so 500 are trimmed and hasMore is true even if the cursor is
        // finished.
        val hasMore = page.more || rows.size > budget.maxRows
        return GatewayRows(
            page.columns.map { it.name to it.type },
            rows.take(budget.maxRows),
            hasMore,
        )
    }

}
