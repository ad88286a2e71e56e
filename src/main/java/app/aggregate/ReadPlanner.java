package app.aggregate;

import com.altatix.dataengineering.connector.Binding;
import com.altatix.dataengineering.connector.RelationSchema;
import com.altatix.dataengineering.read.AggregateQuery;
import com.altatix.dataengineering.read.PreparedRead;
import com.altatix.dataengineering.read.ReadBudget;
import com.altatix.dataengineering.read.ResultTable;

import kotlin.coroutines.Continuation;

/**
 * Reading happens in two steps: prepareAggregate builds a PreparedRead from a query and schema,
 * then executeRead runs it under a ReadBudget.
 */
public interface ReadPlanner extends RelationCatalog {
   Object prepareAggregate(Binding binding, AggregateQuery query, RelationSchema schema, Continuation<? super PreparedRead> continuation);

   Object executeRead(Binding binding, PreparedRead read, ReadBudget budget, Continuation<? super ResultTable> continuation);
}
