/*
 * Reaches a saved SQL connection in four ways: it reports the engine behind the connection, lists
 * the relations there, gives one relation's schema, and returns GatewayRows for a SQL text and its
 * string parameters, within a ReadBudget.
 */
package app.aggregate

import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.sqlsource.GatewayRows
import com.altatix.datasource.engine.DatabaseEngine

/**
 * Every call is addressed by a saved connection's id rather than a Binding.
 */
interface SqlSourceGateway {
    suspend fun openEngine(connectionId: String): DatabaseEngine

    suspend fun listGatewayRelations(connectionId: String): List<RelationRef>

    suspend fun getGatewayRelationSchema(connectionId: String, relation: RelationRef): RelationSchema

    suspend fun readGatewayRows(connectionId: String, sql: String, params: List<String>, budget: ReadBudget): GatewayRows
}
