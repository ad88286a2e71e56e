package app.aggregate

import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable

/**
 * Applies an [AggregateQuery] to a stream of records: filters them, buckets
 * time dimensions, groups, and computes measures. Group and output ordering are
 * deterministic, so the same query over the same records always gives the same
 * table.
 *
 * A filter value that cannot be compared matches nothing, and values that
 * could not be read as their field's type are counted; [ResultTable.note]
 * records what was left out.
 */
object ResultAggregator {

    fun aggregate(
        records: Sequence<Map<String, String?>>,
        query: AggregateQuery,
        schema: RelationSchema,
        budget: ReadBudget,
        source: String,
        table: String,
    ): ResultTable {
        val fieldType = schema.fields.associate { it.name to it.kind }
        // Listing columns makes this a detail-rows read. Dimensions and measures are not used.
        if (query.columns.isNotEmpty()) {
            return selectRows(records, query, schema, fieldType, budget, source, table)
        }
        // Groups are kept in first-seen order; a sorted key list fixes the final order.
        val groups = LinkedHashMap<List<String?>, List<Accumulator>>()
        var scanned = 0L
        var scanTruncated = false

        for (record in records) {
            // The budget is checked before counting, so the record that trips it is not read. With
            // a budget of 0, nothing is read and the result is PARTIAL.
            if (scanned >= budget.maxScanRecords) {
                scanTruncated = true
                break
            }
            scanned++
            if (scanned % CANCEL_CHECK_EVERY == 0L && Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            if (!query.filters.all {
                    // Filter fields absent from the schema are compared as TEXT.
                    matches(record[it.field], it, fieldType[it.field] ?: FieldType.TEXT)
                }
            ) {
                continue
            }
            val key = query.dimensions.map { dim -> bucketValue(record[dim.field], dim) }
            val accumulators = groups.getOrPut(key) { createMeasures(query, fieldType) }
            // Accumulators are in measure order, so index i pairs each measure with its
            // accumulator. A measure with no field receives "".
            query.measures.forEachIndexed { i, measure ->
                accumulators[i].accept(measure.field?.let { record[it] } ?: "")
            }
        }

        // A dimensionless query with no rows still reports its measures.
        if (query.dimensions.isEmpty() && groups.isEmpty()) {
            groups[emptyList()] = createMeasures(query, fieldType)
        }

        val keyTypes = query.dimensions.map {
            // Bucketed keys are time labels and are compared as TIME, whatever the source field's
            // type.
            if (it.bucket != null) FieldType.TIME else fieldType[it.field] ?: FieldType.TEXT
        }
        val resultFields = QueryValidator.resultFields(query, schema)
        val sortSpecs = query.order.mapNotNull { order ->
            val index = resultFields.indexOfFirst { it.name == order.column }
            // Order columns that are not result fields are ignored.
            if (index >= 0) Triple(index, resultFields[index].type, order.descending) else null
        }
        val finalRows = groups
            .map { (key, accumulators) -> key + accumulators.map { it.result() } }
            .sortedWith { a, b -> compareGroupKeys(sortSpecs, keyTypes, a, b) }

        // No limit means the budget decides. For example, limit 500 with maxRows 100 gives 100
        // rows.
        val applied = minOf(query.limit ?: Int.MAX_VALUE, budget.maxRows)
        val rows = finalRows.take(applied)
        // Skips are summed over all groups, including those the limit drops.
        val skipped = groups.values.sumOf { accumulators -> accumulators.sumOf { it.skipped() } }

        val summary = buildList {
            if (scanTruncated) {
                add(
                    "Only the first $scanned records were read (the read's budget); " +
                        "totals cover those records only.",
                )
            }
            // Dropped groups make the table PARTIAL even when every record was read.
            if (finalRows.size > applied) {
                add("The limit kept ${applied} of ${finalRows.size} groups.")
            }
            if (skipped > 0) {
                add("$skipped values could not be read as their field's type and were left out.")
            }
        }
        val coverage = if (!scanTruncated && finalRows.size <= applied) {
            Coverage.COMPLETE
        } else {
            Coverage.PARTIAL
        }
        return ResultTable(
            fields = resultFields,
            rows = rows,
            coverage = coverage,
            source = source,
            native = table,
            observedAt = System.currentTimeMillis(),
            note = summary.joinToString(" ").ifEmpty { null },
        )
    }

    /** Time-bucketed value for a dimension, or the raw value when not bucketed. */
    private fun bucketValue(value: String?, dimension: Dimension): String? {
        val bucket = dimension.bucket ?: return value
        // A missing or unparseable time lands in the null group, which sorts last.
        val instant = TimeBuckets.parseDateTime(value) ?: return null
        return TimeBuckets.bucketLabel(TimeBuckets.truncate(instant, bucket), bucket)
    }

    private fun matches(value: String?, filter: Filter, type: FieldType): Boolean = when (filter.op) {
        // An empty string counts as null here and in every other op.
        FilterOp.IS_NULL -> value.isNullOrEmpty()
        FilterOp.NOT_NULL -> !value.isNullOrEmpty()
        FilterOp.IN -> !value.isNullOrEmpty() &&
            filter.values.any { item -> ValueComparator.compareValues(value, item, type) == 0 }
        else -> {
            // Ops other than IS_NULL, NOT_NULL and IN take exactly one value; single() throws
            // otherwise.
            val c = if (value.isNullOrEmpty()) null else ValueComparator.compareValues(value, filter.values.single(), type)
            // A null result (missing value or not comparable) matches nothing, even for NE. So NE
            // never selects empty fields.
            c != null && when (filter.op) {
                FilterOp.EQ -> c == 0
                FilterOp.NE -> c != 0
                FilterOp.LT -> c < 0
                FilterOp.LE -> c <= 0
                FilterOp.GT -> c > 0
                else -> c >= 0
            }
        }
    }

    private fun compareKeys(a: List<String?>, b: List<String?>, types: List<FieldType>): Int {
        for (i in types.indices) {
            val c = compareValues(a[i], b[i], types[i])
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Orders [a] and [b]: typed comparison when both parse, text otherwise,
     * nulls last; [descending] flips real values but never the null placement.
     */
    private fun compareValues(a: String?, b: String?, type: FieldType, descending: Boolean = false): Int {
        if (a == b) return 0
        // Nulls are settled before the descending flip, so they stay last in both directions.
        if (a == null) return 1
        if (b == null) return -1
        // If the typed comparison gives no answer (a value does not parse), plain string order is
        // used. Unparsed values still get a total order.
        val typed = ValueComparator.compareValues(a, b, type) ?: a.compareTo(b)
        return if (descending) -typed else typed
    }

    private fun createMeasures(query: AggregateQuery, fieldType: Map<String, FieldType>): List<Accumulator> =
        query.measures.map { measure ->
            Accumulator.create(measure, measure.field?.let { fieldType[it] } ?: FieldType.OTHER)
        }

    /**
     * Orders two group rows by the `order` specs; ties fall back to the
     * dimension key order, so the final order stays deterministic.
     */
    private fun compareGroupKeys(
        sortSpecs: List<Triple<Int, FieldType, Boolean>>,
        keyTypes: List<FieldType>,
        a: List<String?>,
        b: List<String?>,
    ): Int {
        for ((index, type, descending) in sortSpecs) {
            val c = compareValues(a[index], b[index], type, descending)
            if (c != 0) return c
        }
        // Group keys are unique, so this tie-break gives a total order.
        return compareKeys(a, b, keyTypes)
    }

    /**
     * A detail-rows query: stream the records and keep the selected columns of
     * each matching row. Without an `order`, reading stops once the limit is
     * reached; with one, all matching rows within the scan budget are kept,
     * sorted, then cut to the limit.
     */
    private fun selectRows(
        records: Sequence<Map<String, String?>>,
        query: AggregateQuery,
        schema: RelationSchema,
        fieldType: Map<String, FieldType>,
        budget: ReadBudget,
        source: String,
        table: String,
    ): ResultTable {
        val applied = minOf(query.limit ?: Int.MAX_VALUE, budget.maxRows)
        val rows = ArrayList<List<String?>>()
        var scanned = 0L
        var scanTruncated = false
        var capped = false

        for (record in records) {
            if (scanned >= budget.maxScanRecords) {
                scanTruncated = true
                break
            }
            scanned++
            if (scanned % CANCEL_CHECK_EVERY == 0L && Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            if (!query.filters.all { matches(record[it.field], it, fieldType[it.field] ?: FieldType.TEXT) }) {
                continue
            }
            // The cap is only set when another matching row turns up after the limit is full. A
            // result with exactly `limit` matching rows stays COMPLETE.
            if (query.order.isEmpty() && rows.size >= applied) {
                capped = true
                break
            }
            rows.add(query.columns.map { record[it] })
        }

        val resultFields = QueryValidator.resultFields(query, schema)
        val sortSpecs = query.order.mapNotNull { order ->
            val index = resultFields.indexOfFirst { it.name == order.column }
            if (index >= 0) Triple(index, resultFields[index].type, order.descending) else null
        }
        val ordered = if (sortSpecs.isEmpty()) {
            rows
        } else {
            // sortedWith is stable, so equal rows keep their record order.
            rows.sortedWith { a, b -> compareRowsByOrder(sortSpecs, a, b) }
        }
        // With an order, every matching row was kept, so the cut happens here.
        if (ordered.size > applied) capped = true
        val summary = buildList {
            if (scanTruncated) add("Only the first $scanned records were read (the read's budget).")
            if (capped) add("The limit kept the first $applied rows.")
        }
        return ResultTable(
            fields = resultFields,
            rows = ordered.take(applied),
            coverage = if (!scanTruncated && !capped) Coverage.COMPLETE else Coverage.PARTIAL,
            source = source,
            native = table,
            observedAt = System.currentTimeMillis(),
            note = summary.joinToString(" ").ifEmpty { null },
        )
    }

    /** Orders two raw-field rows by the `order` specs; stability keeps ties in record order. */
    private fun compareRowsByOrder(
        sortSpecs: List<Triple<Int, FieldType, Boolean>>,
        a: List<String?>,
        b: List<String?>,
    ): Int {
        for ((index, type, descending) in sortSpecs) {
            val c = compareValues(a[index], b[index], type, descending)
            if (c != 0) return c
        }
        return 0
    }

    private const val CANCEL_CHECK_EVERY = 4_096L
}
