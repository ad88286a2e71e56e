/*
 * Exercises query validation, result-field typing, ResultAggregator.aggregate and the Accumulator
 * over records held in memory. Each record maps field names to text, and an empty string or a
 * missing key reads as null in the filters. Every read runs against the four-field sales.orders
 * schema through run, which sets the row and scan limits of the ReadBudget. assertTable checks
 * rows, coverage and note together, since the note explains a PARTIAL coverage.
 */
package app.aggregate

import com.altatix.dataengineering.connector.*
import com.altatix.dataengineering.read.*
import com.altatix.dataengineering.read.Aggregation.*
import com.altatix.dataengineering.read.Coverage.*
import com.altatix.dataengineering.read.FieldType.*
import com.altatix.dataengineering.read.FilterOp.*
import com.altatix.dataengineering.read.TimeBucket.*
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Read rules: what is refused, and how records are filtered, grouped, ordered and cut. */
class ReadRulesTest {
    private val rel = RelationRef("orders", "sales")
    private val schema = RelationSchema(
        rel,
        listOf(
            RelationField("id", "int", NUMBER), RelationField("amount", "decimal", NUMBER),
            RelationField("region", "text", TEXT), RelationField("ts", "timestamp", TIME),
        ),
    )

    /**
     * Defaults of 99 lie above every fixture's size, so only tests that lower them see a cut.
     */
    private fun run(rows: Sequence<Map<String, String?>>, query: AggregateQuery, maxRows: Int = 99, maxScan: Long = 99) =
        ResultAggregator.aggregate(rows, query, schema, ReadBudget(maxRows, 30, maxScan), "src", "t")

    /**
     * Feeds each value to one accumulator in order; a null field means the measure has no field,
     * as for plain COUNT.
     */
    private fun acc(a: Aggregation, type: FieldType, vararg v: String?, field: String? = "f") =
        Accumulator.create(Measure(a, field), type).apply { v.forEach { accept(it) } }

    private fun assertTable(rows: List<List<String?>>, coverage: Coverage, note: String?, t: ResultTable) {
        assertEquals(rows, t.rows)
        assertEquals(coverage, t.coverage)
        assertEquals(note, t.note)
    }

    @Test
    fun `validate reports every problem in check order, each duplicate once`() {
        val query = AggregateQuery(
            rel,
            columns = listOf("region", "ghost"),
            dimensions = listOf(Dimension("nowhere", DAY), Dimension("region", DAY), Dimension("ts", WEEK)),
            measures = listOf(
                Measure(SUM), Measure(COUNT), Measure(AVG, "gone"), Measure(SUM, "region"), Measure(MIN, "region", "region"),
            ),
            filters = listOf(
                Filter("phantom", EQ), Filter("amount", IS_NULL, listOf("x")), Filter("amount", IN),
                Filter("amount", IN, listOf("1", "2")), Filter("amount", LT, listOf("1", "2")),
            ),
            order = listOf(SortBy("missing"), SortBy("ts"), SortBy("ts", true)),
        )
        // Problems come in check order: the column and measure conflict, then columns, dimensions,
        // measures, filters, result-name clashes, order and limit. "phantom" gets both a
        // missing-field and an arity problem. "region" names three result columns but is reported
        // once. COUNT without a field and MIN on text both pass.
        assertEquals(
            listOf(
                "Columns are shown as they are: ask for columns, or for measures and dimensions, not both.",
                "Column \"ghost\" is not a field of sales.orders.",
                "Dimension \"nowhere\" is not a field of sales.orders.",
                "\"region\" is text, not time: it cannot be bucketed by day.",
                "sum needs a field.",
                "Measure \"gone\" is not a field of sales.orders.",
                "\"region\" is text: sum needs numbers.",
                "Filter \"phantom\" is not a field of sales.orders.",
                "Filter eq on \"phantom\" takes 1 value(s), not 0.",
                "Filter is_null on \"amount\" takes 0 value(s), not 1.",
                "Filter in on \"amount\" needs at least one value.",
                "Filter lt on \"amount\" takes 1 value(s), not 2.",
                "Two result columns are named \"region\": give one an alias.",
                "The read is ordered by \"missing\", which is not one of its result columns.",
                "The read is ordered by \"ts\" twice.",
                "Columns are read with a limit: say how many rows.",
            ),
            QueryValidator.validate(query, schema),
        )
        val limitProblem = "A limit is between 1 and 50000 groups."
        assertEquals(
            listOf("Ask for at least one measure, dimension or column.", limitProblem),
            QueryValidator.validate(AggregateQuery(rel, limit = 0), schema),
        )
        val count = AggregateQuery(rel, measures = listOf(Measure(COUNT)))
        // The accepted range is 1 to 50000: 50001 fails here, and both ends pass below.
        assertEquals(listOf(limitProblem), QueryValidator.validate(count.copy(limit = 50_001), schema))
        listOf(1, 50_000).forEach { assertEquals(emptyList(), QueryValidator.validate(count.copy(limit = it), schema)) }
        assertEquals(emptyList(), QueryValidator.validate(AggregateQuery(rel, columns = listOf("id"), limit = 5), schema))
    }

    @Test
    fun `result fields are typed by bucket, field kind for MIN and MAX, NUMBER otherwise, OTHER when unknown`() {
        val query = AggregateQuery(
            rel,
            columns = listOf("ts", "ghost"),
            dimensions = listOf(Dimension("region", MONTH, "m"), Dimension("region"), Dimension("ghost")),
            measures = listOf(
                Measure(MIN, "ts"), Measure(MAX, "region"), Measure(MIN, "ghost"), Measure(MAX),
                Measure(COUNT_DISTINCT, "region"), Measure(AVG, "ts"), Measure(COUNT),
            ),
        )
        // Columns and dimensions keep the field's type, and a bucketed dimension is TIME even over
        // text. MIN and MAX copy the field's type, other measures are NUMBER even over time, and
        // an unknown or absent field gives OTHER. Names default to the aggregation, plus "_" and
        // the field when there is one.
        assertEquals(
            listOf(
                "ts" to TIME, "ghost" to OTHER, "m" to TIME, "region" to TEXT, "ghost" to OTHER, "min_ts" to TIME,
                "max_region" to TEXT, "min_ghost" to OTHER, "max" to OTHER, "count_distinct_region" to NUMBER,
                "avg_ts" to NUMBER, "count" to NUMBER,
            ),
            QueryValidator.resultFields(query, schema).map { it.name to it.type },
        )
    }

    @Test
    fun `each filter op matches typed values, empty or unparseable values match nothing`() {
        val recs = sequenceOf(
            mapOf("id" to "1", "amount" to "5", "x" to "10"), mapOf("id" to "2", "amount" to "10", "x" to "9"),
            mapOf("id" to "3", "amount" to ""), mapOf("id" to "4"), mapOf("id" to "5", "amount" to "abc"),
        )
        // Reads column id of each record passing one filter, with limit 9 so nothing is cut.
        fun ids(op: FilterOp, vararg v: String, field: String = "amount") =
            run(recs, AggregateQuery(rel, columns = listOf("id"), filters = listOf(Filter(field, op, v.toList())), limit = 9))
                .rows.map { it[0] }
        // Filter values parse by field type, so "5.0" equals 5.
        assertEquals(listOf("1"), ids(EQ, "5.0"))
        // NE still rejects empty, missing and unparseable values, so only id 2 passes.
        assertEquals(listOf("2"), ids(NE, "5"))
        assertEquals(listOf("1"), ids(LT, "10"))
        assertEquals(listOf("1", "2"), ids(LE, "10"))
        assertEquals(listOf("2"), ids(GT, "5"))
        assertEquals(listOf("1", "2"), ids(GE, "5"))
        // An empty string counts as null, as does a missing key, but "abc" does not.
        assertEquals(listOf("3", "4"), ids(IS_NULL))
        assertEquals(listOf("1", "2", "5"), ids(NOT_NULL))
        assertEquals(listOf("2"), ids(IN, "10", "7"))
        // An unparseable filter value matches no record.
        assertEquals(emptyList(), ids(EQ, "abc"))
        assertEquals(emptyList(), ids(NE, "x"))
        // x is not in the schema, so its values compare as text: "10" sorts before "9" and id 1
        // passes although 10 > 9.
        assertEquals(listOf("1"), ids(LT, "9", field = "x"))
    }

    @Test
    fun `weeks start on Monday, hours keep their time, unparseable times go to the null group, last`() {
        fun rows(bucket: TimeBucket, vararg ts: String?) = run(
            ts.asSequence().map { mapOf("ts" to it) },
            AggregateQuery(rel, dimensions = listOf(Dimension("ts", bucket)), measures = listOf(Measure(COUNT))),
        ).rows
        // A Sunday joins the week of the Monday six days before, a Tuesday the Monday before it,
        // and a Monday starts its own week; time of day and separator do not matter. "garbage" and
        // null share the null group, ordered after the dated groups.
        assertEquals(
            listOf(listOf("2024-01-08", "1"), listOf("2024-01-15", "2"), listOf("2024-01-22", "1"), listOf(null, "2")),
            rows(WEEK, "2024-01-21", "2024-01-15T10:30", "garbage", "2024-01-22 08:00:00", null, "2024-01-09"),
        )
        // Minutes within an hour collapse to its start, written with a T and no seconds.
        assertEquals(listOf(listOf("2024-01-15T14:00", "2")), rows(HOUR, "2024-01-15 14:07:00", "2024-01-15T14:59"))
    }

    @Test
    fun `groups order typed, descending flips values but keeps nulls last, ties fall back to dimension keys`() {
        val recs = sequenceOf(
            mapOf("region" to "south", "amount" to "10"), mapOf("region" to "north", "amount" to "4"), mapOf("amount" to "10"),
            mapOf("region" to "west", "amount" to ""), mapOf("region" to "east", "amount" to "5"),
            mapOf("region" to "north", "amount" to "6"),
        )
        fun rows(vararg order: SortBy) = run(
            recs,
            AggregateQuery(rel, dimensions = listOf(Dimension("region")), measures = listOf(Measure(SUM, "amount")), order = order.toList()),
        ).rows
        val east = listOf("east", "5")
        val north = listOf("north", "10")
        val south = listOf("south", "10")
        val none = listOf(null, "10")
        val west = listOf("west", null)
        // Groups are east 5, north 4 + 6 = 10, south 10, the region-less record 10, and west null
        // because its only amount is empty. Without a sort they order by region ascending, with
        // null last.
        assertEquals(listOf(east, north, south, west, none), rows())
        // Ascending sum gives east, then the three 10s in region order with the null region last,
        // then west, whose null sum goes last.
        assertEquals(listOf(east, north, south, none, west), rows(SortBy("sum_amount")))
        // Descending flips the sums but not the tie order, and the null sum stays last.
        assertEquals(listOf(north, south, none, east, west), rows(SortBy("sum_amount", true)))
    }

    @Test
    fun `limit and scan budget make a table PARTIAL with notes, skipped values are counted`() {
        val recs = sequenceOf(
            mapOf("region" to "a", "amount" to "x"), mapOf("region" to "b", "amount" to "1"),
            mapOf("region" to "c", "amount" to "y"), mapOf("region" to "d", "amount" to "2"),
        )
        val sum = AggregateQuery(rel, dimensions = listOf(Dimension("region")), measures = listOf(Measure(SUM, "amount")))
        val count = sum.copy(measures = listOf(Measure(COUNT)))
        // maxScan 3 reads a, b and c only, and limit 1 keeps a, whose sum is null since "x" does
        // not parse. The notes join in order: scan, limit, then the 2 skipped values "x" and "y".
        assertTable(
            listOf(listOf("a", null)), PARTIAL,
            "Only the first 3 records were read (the read's budget); totals cover those records only. " +
                "The limit kept 1 of 3 groups. 2 values could not be read as their field's type and were left out.",
            run(recs, sum.copy(limit = 1), maxScan = 3),
        )
        // Skipped values alone add a note but leave coverage COMPLETE.
        assertTable(
            listOf(listOf("a", null), listOf("b", "1"), listOf("c", null), listOf("d", "2")), COMPLETE,
            "2 values could not be read as their field's type and were left out.",
            run(recs, sum.copy(limit = 4)),
        )
        // maxRows 3 cuts below the limit of 4, so three of four groups remain.
        assertTable(
            listOf(listOf("a", "1"), listOf("b", "1"), listOf("c", "1")), PARTIAL, "The limit kept 3 of 4 groups.",
            run(recs, count.copy(limit = 4), maxRows = 3),
        )
        // A scan budget equal to the record count is not a cut.
        assertEquals(COMPLETE, run(recs, count, maxScan = 4).coverage)
        // Without dimensions one total row still comes back: count 0 and a null sum.
        assertTable(
            listOf(listOf("0", null)), PARTIAL,
            "Only the first 0 records were read (the read's budget); totals cover those records only.",
            run(recs, AggregateQuery(rel, measures = listOf(Measure(COUNT), Measure(SUM, "amount"))), maxScan = 0),
        )
    }

    @Test
    fun `detail rows stop reading at the limit without order, and with order sort every row then cut`() {
        val unordered = AggregateQuery(rel, columns = listOf("id"), limit = 2)
        // The sequence throws if pulled past its third record, so the read must stop by then.
        val capped = run(
            sequence {
                (1..3).forEach { yield(mapOf("id" to "$it")) }
                error("read past the limit")
            },
            unordered,
        )
        assertTable(listOf(listOf("1"), listOf("2")), PARTIAL, "The limit kept the first 2 rows.", capped)
        val recs = sequenceOf("9", "10", null, "10", "2").mapIndexed { i, a -> mapOf("id" to "${i + 1}", "amount" to a) }
        val exact = unordered.copy(filters = listOf(Filter("amount", EQ, listOf("10"))))
        // Exactly two rows match, so the limit of 2 cuts nothing: COMPLETE with no note.
        assertTable(listOf(listOf("2"), listOf("4")), COMPLETE, null, run(recs, exact))
        // For detail rows the scan note leaves out the remark about totals.
        assertTable(
            listOf(listOf("1")), PARTIAL, "Only the first 1 records were read (the read's budget).",
            run(recs, unordered, maxScan = 1),
        )
        val ordered = AggregateQuery(rel, columns = listOf("id", "amount"), order = listOf(SortBy("amount", true)), limit = 4)
        // Descending sorts every row first: 10, 10 (ids 2 then 4, in read order), 9, 2, with the
        // null amount last. The limit then keeps 4.
        assertTable(
            listOf(listOf("2", "10"), listOf("4", "10"), listOf("1", "9"), listOf("5", "2")), PARTIAL,
            "The limit kept the first 4 rows.", run(recs, ordered),
        )
        assertEquals(listOf("2", "4", "1", "5", "3"), run(recs, ordered.copy(limit = 5)).rows.map { it[0] })
    }

    @Test
    fun `accumulators count, sum, average in decimal, compare extremes by field type`() {
        // 10 / 3 comes out with 34 significant digits.
        assertEquals("3.333333333333333333333333333333333", acc(AVG, NUMBER, "1", "2", "7").result())
        // AVG strips trailing zeros (2, not 2.0) yet writes 100 in plain form, while SUM keeps
        // scale: 1.50 + 2.50 = 4.00.
        assertEquals("2", acc(AVG, NUMBER, "1.0", "3.0").result())
        assertEquals("100", acc(AVG, NUMBER, "100", "100").result())
        assertEquals("4.00", acc(SUM, NUMBER, "1.50", "2.50").result())
        listOf(SUM, AVG).forEach {
            // Empty and null are ignored, only "x" counts as skipped, and with no number the
            // result is null.
            val empty = acc(it, NUMBER, "", "x", null)
            assertNull(empty.result())
            assertEquals(1, empty.skipped())
        }
        // With a field COUNT counts only non-empty values; with none it counts every record, empty
        // and null included.
        assertEquals("2", acc(COUNT, TEXT, "a", "", null, "b").result())
        assertEquals("4", acc(COUNT, OTHER, "a", "", null, "b", field = null).result())
        assertEquals("2", acc(COUNT_DISTINCT, TEXT, "a", "b", "a", "", null).result())
        val min = acc(MIN, NUMBER, "9", "10", "x")
        assertEquals("9" to 1L, min.result() to min.skipped())
        assertEquals("10", acc(MAX, NUMBER, "9", "10").result())
        // Text compares by character code, so "10" is below "9".
        assertEquals("10", acc(MIN, TEXT, "9", "10").result())
        assertEquals("9", acc(MAX, TEXT, "9", "10").result())
        // Times compare as times and the original text is returned; "soon" is skipped.
        assertEquals("2024-01-15T10:00", acc(MIN, TIME, "2024-02-01", "2024-01-15T10:00", "soon").result())
        // 1.0 and 1 are equal, and on a tie the first value seen stays, for MAX and MIN alike.
        assertEquals("1.0", acc(MAX, NUMBER, "1.0", "1").result())
        assertEquals("1.0", acc(MIN, NUMBER, "1.0", "1").result())
    }
}
