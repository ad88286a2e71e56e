package app.aggregate;

import com.altatix.dataengineering.connector.RelationRef;
import com.altatix.dataengineering.connector.RelationSchema;
import com.altatix.dataengineering.read.ReadBudget;
import com.altatix.dataengineering.sqlsource.GatewayRows;
import com.altatix.datasource.engine.DatabaseEngine;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Every call is addressed by a relative path string rather than a Binding; results come back
 * through the continuation.
 */
public interface SqlGateway2 {
   Object openEngine(String relativePath, Continuation<? super DatabaseEngine> continuation);

   Object listGatewayRelations(String relativePath, Continuation<? super List<RelationRef>> continuation);

   Object getGatewayRelationSchema(String relativePath, RelationRef relation, Continuation<? super RelationSchema> continuation);

   /**
    * Parameters travel as strings, separate from the query text, together with a read budget.
    */
   Object readGatewayRows(String relativePath, String query, List<String> params, ReadBudget budget, Continuation<? super GatewayRows> continuation);
}
