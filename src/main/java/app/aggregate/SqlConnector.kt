package app.aggregate

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable

/**
 * A single [ReadPlanner] for saved SQL database connections. The engine is resolved from the saved
 * connection at read time (via [gateway]) rather than fixed at construction.
 *
 * Only what talks to a live engine goes through [gateway]. Compiling an aggregate to SQL, validating
 * the fields it names, and hashing the schema an answer rested on are all done here from plain values.
 */
class SqlConnector(private val gateway: SqlGateway) : ReadPlanner {

    override val connectorInfo: ConnectorInfo =
        ConnectorInfo(
            id = "sql",
            name = "Saved database connections",
            kind = "database",
            engines =
                listOf("postgresql", "cockroachdb", "mysql", "mariadb", "sqlite", "sqlserver", "clickhouse"),
        )

    override suspend fun listRelations(binding: Binding): List<RelationRef> =
        gateway.listGatewayRelations(binding.target)

    override suspend fun getRelationSchema(binding: Binding, ref: RelationRef): RelationSchema =
        gateway.getGatewayRelationSchema(binding.target, ref)

    override suspend fun prepareAggregate(binding: Binding, query: AggregateQuery, schema: RelationSchema): PreparedRead {
        val dialect = engineFor(binding)
        // The dialect is decided once here and used for compilation; its id also goes into the cache key.

        // Compiled here, not in the executor, so the exact statement is part of the prepared read.
        val compiled = SqlQueryCompiler.compile(query, dialect)
        // The key changes whenever anything the answer depends on changes: connector, connection,
        // dialect, exact SQL and its parameters, and each field's name and type in schema order. A
        // changed column type or a reordered field list therefore yields a different key.
        val key =
            Hashing.digest(
                parts =
                    listOf(connectorInfo.id, binding.target, dialect.id, compiled.text) +
                        compiled.params +
                        schema.fields.map { "${it.name}:${it.type}" },
            )

        return PreparedRead(
            binding = binding,
            query = query,
            native = compiled.text,
            params = compiled.params,
            fields = QueryValidator.resultFields(query, schema),
            digest = key,
        )
    }

    /**
     * Runs the statement and parameters stored at prepare time, without recompiling, so the native
     * text in the result is what actually ran.
     */
    override suspend fun executeRead(binding: Binding, prepared: PreparedRead, budget: ReadBudget): ResultTable {
        val gatewayResult =
            gateway.readGatewayRows(
                connectionId = binding.target,
                sql = prepared.native,
                params = prepared.params,
                budget = budget,
            )
        // more is true when the gateway reached the budget with rows still unread. The result is
        // then PARTIAL and carries a note; otherwise it is COMPLETE with a null note.
        val coverage = if (gatewayResult.more) Coverage.PARTIAL else Coverage.COMPLETE
        return ResultTable(
            fields = prepared.fields,
            rows = gatewayResult.rows,
            coverage = coverage,
            source = "${prepared.query.relation.label()} on connection ${binding.target}",
            native = prepared.native,
            observedAt = System.currentTimeMillis(),
            note =
                if (gatewayResult.more) {
                    "The read stopped at ${budget.maxRows} rows (its budget); more groups were left unread."
                } else {
                    null
                },
        )
    }

    /**
     * Fails with 422 DATA_UNSUPPORTED when the factory has no SQL dialect for the engine.
     * prepareAggregate then stops before compiling or hashing anything.
     */
    private suspend fun engineFor(binding: Binding): SqlDialect {
        // The engine behind the saved connection is asked of the gateway for each binding.
        val engine = gateway.openEngine(binding.target)

        return SqlDialectFactory.dialectFor(engine)
            ?: throw RequestException(
                status = 422,
                errorCode = "DATA_UNSUPPORTED",
                detail = "${engine.id} is not spoken to in SQL, so it cannot run an aggregate read.",
            )
    }
}
