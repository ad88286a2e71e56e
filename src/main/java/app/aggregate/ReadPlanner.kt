/*
 * Adds aggregate reads to a RelationCatalog: prepareAggregate turns a query and its relation's
 * schema into a PreparedRead, and executeRead runs such a read through a binding within a
 * ReadBudget.
 */
package app.aggregate

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable

interface ReadPlanner : RelationCatalog {
    suspend fun prepareAggregate(binding: Binding, query: AggregateQuery, schema: RelationSchema): PreparedRead

    suspend fun executeRead(binding: Binding, read: PreparedRead, budget: ReadBudget): ResultTable
}
