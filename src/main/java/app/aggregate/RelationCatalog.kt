/*
 * Lists a binding's relations and gives each one's schema; ReadPlanner adds reads on top of it.
 */
package app.aggregate

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema

interface RelationCatalog : ConnectorProvider {
    suspend fun listRelations(binding: Binding): List<RelationRef>

    suspend fun getRelationSchema(binding: Binding, relation: RelationRef): RelationSchema
}
