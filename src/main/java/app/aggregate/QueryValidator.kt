/*
 * Checks an aggregate read against a relation's schema and, once it passes, says what columns the
 * result will have. `validate` gathers every problem as a message instead of stopping at the
 * first, so one reply can list them all. `requireField` looks up a name, records a message when
 * the field is missing, and returns `null` so the caller skips the checks that need the field's
 * kind. `resultFields` assumes `validate` returned an empty list; any name it cannot resolve falls
 * back to `FieldType.OTHER`.
 */
package app.aggregate

import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.ResultField

/**
 * A read is refused outright when it names a field that is not in the schema, mixes columns
 * with aggregates, or asks for a SUM over text. That is never an "analysis that found
 * nothing": it is a question with no answer, and it says so.
 */
object QueryValidator {
    /** Every problem with this read, in the order the caller should read them. */
    fun validate(
        query: AggregateQuery,
        schema: RelationSchema,
    ): List<String> {
        // An empty list at the end means the read is accepted.
        val problems = mutableListOf<String>()

        if (query.measures.isEmpty() && query.dimensions.isEmpty() && query.columns.isEmpty()) {
            problems.add("Ask for at least one measure, dimension or column.")
        }
        // Projected columns are raw rows, so they cannot be mixed with grouping or aggregation.
        if (query.columns.isNotEmpty() && (query.measures.isNotEmpty() || query.dimensions.isNotEmpty())) {
            problems.add("Columns are shown as they are: ask for columns, or for measures and dimensions, not both.")
        }

        query.columns.forEach { projected -> requireField(schema, problems, projected, "Column") }

        // A missing dimension field returns early, so the bucket check never runs against an
        // unknown kind.
        query.dimensions.forEach { dimension ->
            val field = requireField(schema, problems, dimension.field, "Dimension") ?: return@forEach
            if (dimension.bucket != null && field.kind != FieldType.TIME) {
                problems.add("\"${field.name}\" is ${field.kind.id}, not time: it cannot be bucketed by ${dimension.bucket.id}.")
            }
        }

        query.measures.forEach { measure ->
            val fieldName = measure.field
            // Only COUNT may omit its field, and then it counts every row.
            if (fieldName == null) {
                if (measure.aggregation != Aggregation.COUNT) {
                    problems.add("${measure.aggregation.id} needs a field.")
                }
            } else {
                val field = requireField(schema, problems, fieldName, "Measure") ?: return@forEach
                if (measure.aggregation.numeric && field.kind != FieldType.NUMBER) {
                    problems.add("\"${field.name}\" is ${field.kind.id}: ${measure.aggregation.id} needs numbers.")
                }
            }
        }

        // The arity check still runs when the filter's field is missing, so one filter can add two
        // messages.
        query.filters.forEach { filter ->
            requireField(schema, problems, filter.field, "Filter")
            val arity = filter.op.arity
            // A negative arity means "one or more values". For example, an operator of arity 2
            // given one value is reported as "takes 2 value(s), not 1".
            if (arity >= 0 && filter.values.size != arity) {
                problems.add("Filter ${filter.op.id} on \"${filter.field}\" takes $arity value(s), not ${filter.values.size}.")
            }
            if (arity < 0 && filter.values.isEmpty()) {
                problems.add("Filter ${filter.op.id} on \"${filter.field}\" needs at least one value.")
            }
        }

        // Names in result order: projected columns, then dimension outputs, then measure outputs;
        // ordering and duplicate checks both use this list.
        val outputNames =
            query.columns + query.dimensions.map { dimension -> dimension.output() } +
                query.measures.map { measure -> measure.output() }
        // Each duplicated name is reported once, however many times it appears.
        outputNames.groupBy { name -> name }.filterValues { same -> same.size > 1 }.keys.forEach { name ->
            problems.add("Two result columns are named \"$name\": give one an alias.")
        }

        query.order.forEach { by ->
            if (by.column !in outputNames) {
                problems.add("The read is ordered by \"${by.column}\", which is not one of its result columns.")
            }
        }
        query.order.groupBy { by -> by.column }.filterValues { same -> same.size > 1 }.keys.forEach { name ->
            problems.add("The read is ordered by \"$name\" twice.")
        }

        val limit = query.limit
        // Both bounds are inclusive, so 1 and 50000 pass while 0 and 50001 are refused.
        if (limit != null && limit !in 1..50_000) {
            problems.add("A limit is between 1 and 50000 groups.")
        }
        if (query.columns.isNotEmpty() && query.limit == null) {
            problems.add("Columns are read with a limit: say how many rows.")
        }

        return problems
    }

    /** The columns a read returns, for a query that [validate] accepted. */
    fun resultFields(
        query: AggregateQuery,
        schema: RelationSchema,
    ): List<ResultField> {
        val projectedColumns =
            query.columns.map { projected ->
                ResultField(projected, schema.field(projected)?.kind ?: FieldType.OTHER)
            }
        // A bucketed dimension yields bucket starts, so its kind is TIME whatever the source
        // field's kind is.
        val dimensions =
            query.dimensions.map { dimension ->
                val kind =
                    if (dimension.bucket != null) FieldType.TIME else (schema.field(dimension.field)?.kind ?: FieldType.OTHER)
                ResultField(dimension.output(), kind)
            }
        val measures =
            query.measures.map { measure ->
                val kind =
                    when (measure.aggregation) {
                        // MIN and MAX return one of the field's own values, so they keep its kind;
                        // every other aggregation yields a number.
                        Aggregation.MIN, Aggregation.MAX ->
                            measure.field?.let { fieldName -> schema.field(fieldName)?.kind } ?: FieldType.OTHER
                        else ->
                            FieldType.NUMBER
                    }
                ResultField(measure.output(), kind)
            }
        // Same order as `outputNames` in `validate`: columns, dimensions, measures.
        return projectedColumns + dimensions + measures
    }

    private fun requireField(
        schema: RelationSchema,
        problems: MutableList<String>,
        name: String,
        role: String,
    ): RelationField? = schema.field(name).also { field ->
        if (field == null) {
            problems.add("$role \"$name\" is not a field of ${schema.relation.label()}.")
        }
    }
}
