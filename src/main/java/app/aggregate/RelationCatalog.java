package app.aggregate;

import com.altatix.dataengineering.connector.Binding;
import com.altatix.dataengineering.connector.RelationRef;
import com.altatix.dataengineering.connector.RelationSchema;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface RelationCatalog extends ConnectorProvider {
   /**
    * Both methods are Kotlin suspending calls: the result comes back through the continuation.
    */
   Object listRelations(Binding binding, Continuation<? super List<RelationRef>> continuation);

   Object getRelationSchema(Binding binding, RelationRef relation, Continuation<? super RelationSchema> continuation);
}
