/*
 * Covers SQL generation per database dialect, the file connector's checks and listing, and value
 * parsing: schema inference, comparison, date-time parsing and digests. compile looks up the
 * engine's dialect and turns a query into text with ? placeholders plus their bound params. The
 * file test builds a tree under the JUnit temp directory, with files both inside and beside the
 * folder the connector opens.
 */
package app.aggregate

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationField
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation.*
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp.*
import com.altatix.dataengineering.read.Measure
import com.altatix.dataengineering.read.SortBy
import com.altatix.dataengineering.read.TimeBucket
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.DatabaseEngine.*
import java.nio.file.Path
import java.time.LocalDateTime
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.math.sign
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

/** SQL compilation per dialect, file connector errors and listing, and value parsing. */
class SqlAndFilesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The !! fails for an engine without a dialect, so only the other engines are passed in.
     */
    private fun compile(engine: DatabaseEngine, q: AggregateQuery) = SqlQueryCompiler.compile(q, SqlDialectFactory.dialectFor(engine)!!)

    @Test
    fun `every engine but REDIS has a dialect that quotes embedded quotes, counts distinct and limits its own way`() {
        // Each engine's dialect carries the engine's own id; REDIS alone gets none.
        assertEquals(DatabaseEngine.entries.associateWith { if (it == REDIS) null else it.id }, DatabaseEngine.entries.associateWith { SqlDialectFactory.dialectFor(it)?.id })
        // The table name holds a double quote, a backtick, a closing bracket and a backslash, so
        // each dialect's escaping shows.
        val q = AggregateQuery(RelationRef("a\"b`c]d\\e", "s"), measures = listOf(Measure(COUNT_DISTINCT, "u")), limit = 5)
        val pg = """SELECT COUNT(DISTINCT "u") AS "count_distinct_u" FROM "s"."a""b`c]d\e" LIMIT 5"""
        // Double-quoting dialects double the quote, and MYSQL and MARIADB double the backtick.
        // SQLSERVER doubles the bracket and limits with TOP, and ORACLE limits with FETCH FIRST.
        // CLICKHOUSE and BIGQUERY escape the backtick and the backslash with a backslash, and
        // CLICKHOUSE counts distinct with uniqExact.
        val expected = mapOf(
            listOf(POSTGRESQL, COCKROACHDB, DUCKDB, REDSHIFT, SNOWFLAKE, TRINO, SQLITE) to pg,
            listOf(ORACLE) to pg.replace("LIMIT 5", "FETCH FIRST 5 ROWS ONLY"),
            listOf(MYSQL, MARIADB) to """SELECT COUNT(DISTINCT `u`) AS `count_distinct_u` FROM `s`.`a"b``c]d\e` LIMIT 5""",
            listOf(SQLSERVER) to """SELECT TOP 5 COUNT(DISTINCT [u]) AS [count_distinct_u] FROM [s].[a"b`c]]d\e]""",
            listOf(CLICKHOUSE) to """SELECT uniqExact(`u`) AS `count_distinct_u` FROM `s`.`a"b\`c]d\\e` LIMIT 5""",
            listOf(BIGQUERY) to """SELECT COUNT(DISTINCT `u`) AS `count_distinct_u` FROM `s`.`a"b\`c]d\\e` LIMIT 5""",
        )
        // Each engine except REDIS must appear in exactly one group, so a missing or repeated
        // engine fails here.
        assertEquals(DatabaseEngine.entries - REDIS, expected.keys.flatten().sorted())
        expected.forEach { (engines, sql) -> engines.forEach { assertEquals(sql, compile(it, q).text, "$it") } }
    }

    @Test
    fun `each dialect truncates each time bucket and groups by the whole expression`() {
        // Templates follow TimeBucket.entries order, paired by zip, with # standing for the quoted
        // column. The MYSQL week steps back WEEKDAY days to reach Monday; the SQLITE one goes back
        // six days, then forward to the next Monday.
        val table = mapOf(
            POSTGRESQL to listOf("date_trunc('hour', #)", "date_trunc('day', #)", "date_trunc('week', #)", "date_trunc('month', #)", "date_trunc('year', #)"),
            MYSQL to listOf("DATE_FORMAT(#, '%Y-%m-%d %H:00:00')", "DATE(#)", "DATE(DATE_SUB(#, INTERVAL WEEKDAY(#) DAY))", "DATE_FORMAT(#, '%Y-%m-01')", "DATE_FORMAT(#, '%Y-01-01')"),
            SQLITE to listOf("strftime('%Y-%m-%d %H:00:00', #)", "date(#)", "date(#, '-6 days', 'weekday 1')", "strftime('%Y-%m-01', #)", "strftime('%Y-01-01', #)"),
            SQLSERVER to listOf("DATEADD(hour, DATEDIFF(hour, 0, #), 0)", "CAST(# AS date)", "DATEADD(day, (DATEDIFF(day, 0, #) / 7) * 7, CAST('19000101' AS date))", "DATEFROMPARTS(YEAR(#), MONTH(#), 1)", "DATEFROMPARTS(YEAR(#), 1, 1)"),
            CLICKHOUSE to listOf("toStartOfHour(#)", "toStartOfDay(#)", "toMonday(#)", "toStartOfMonth(#)", "toStartOfYear(#)"),
            ORACLE to listOf("TRUNC(#, 'HH24')", "TRUNC(#, 'DD')", "TRUNC(#, 'IW')", "TRUNC(#, 'MM')", "TRUNC(#, 'YYYY')"),
            BIGQUERY to listOf("HOUR", "DAY", "WEEK(MONDAY)", "MONTH", "YEAR").map { "TIMESTAMP_TRUNC(CAST(# AS TIMESTAMP), $it)" },
        )
        table.forEach { (engine, exprs) ->
            val c = mapOf(MYSQL to "`ts`", CLICKHOUSE to "`ts`", BIGQUERY to "`ts`", SQLSERVER to "[ts]")[engine] ?: "\"ts\""
            val t = c.replace("ts", "t")
            TimeBucket.entries.zip(exprs).forEach { (bucket, template) ->
                val e = template.replace("#", c)
                val q = AggregateQuery(RelationRef("t"), dimensions = listOf(Dimension("ts", bucket)))
                // The dimension is aliased to its field name, grouped by the whole truncation
                // expression and ordered by the alias.
                assertEquals("SELECT $e AS $c FROM $t GROUP BY $e ORDER BY $c", compile(engine, q).text, "$engine $bucket")
            }
        }
    }

    @Test
    fun `filters bind values in placeholder order, null checks bind none, detail columns keep their sort`() {
        val filters = listOf(Filter("a", EQ, listOf("1")), Filter("b", NE, listOf("2")), Filter("c", LT, listOf("3")), Filter("d", LE, listOf("4")),
            Filter("e", GT, listOf("5")), Filter("f", GE, listOf("6")), Filter("r", IN, listOf("x", "y")), Filter("n", IS_NULL), Filter("m", NOT_NULL), Filter("z", EQ, listOf("7")))
        // A detail query with one filter of each op plus a second EQ at the end.
        val q = AggregateQuery(RelationRef("orders", "sales"), columns = listOf("id", "amt"), filters = filters, order = listOf(SortBy("amt", true), SortBy("id")), limit = 10)
        val sql = compile(POSTGRESQL, q)
        // Each value becomes a ? placeholder; a descending key gets DESC, an ascending one no
        // keyword.
        assertEquals("""SELECT "id", "amt" FROM "sales"."orders" WHERE "a" = ? AND "b" <> ? AND "c" < ? AND "d" <= ? AND "e" > ? AND "f" >= ? AND "r" IN (?, ?) AND "n" IS NULL AND "m" IS NOT NULL AND "z" = ? ORDER BY "amt" DESC, "id" LIMIT 10""", sql.text)
        // Params follow placeholder order: IN binds each of its values and the null checks bind
        // nothing, so 7 follows y.
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "x", "y", "7"), sql.params)
        // The compiler itself refuses a value count that does not fit the op, with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { compile(POSTGRESQL, q.copy(filters = listOf(Filter("a", EQ, listOf("1", "2"))))) }
        // COUNT_DISTINCT without a field is expected to throw NullPointerException.
        assertFailsWith<NullPointerException> { compile(POSTGRESQL, q.copy(measures = listOf(Measure(COUNT_DISTINCT)))) }
    }

    @Test
    fun `grouped query orders once, by explicit sort keys then the unsorted dimensions, and drops a blank namespace`() {
        val q = AggregateQuery(RelationRef("orders", " "), dimensions = listOf(Dimension("ts", TimeBucket.DAY, "day"), Dimension("region"), Dimension("city")),
            measures = listOf(Measure(COUNT), Measure(SUM, "amt"), Measure(AVG, "amt"), Measure(MIN, "amt"), Measure(MAX, "amt", "top")), order = listOf(SortBy("region", true), SortBy("top")))
        // The blank namespace is dropped from FROM, and dimensions and measures get aliases
        // defaulting to the field name or aggregation_field. ORDER BY lists the explicit keys
        // first, region DESC and top by its alias. The dimensions not yet sorted, day and city,
        // follow in dimension order.
        assertEquals("""SELECT date_trunc('day', "ts") AS "day", "region" AS "region", "city" AS "city", COUNT(*) AS "count", SUM("amt") AS "sum_amt", AVG("amt") AS "avg_amt", MIN("amt") AS "min_amt", MAX("amt") AS "top" FROM "orders" GROUP BY date_trunc('day', "ts"), "region", "city" ORDER BY "region" DESC, "top", "day", "city"""", compile(POSTGRESQL, q).text)
        val detail = AggregateQuery(RelationRef("orders"), columns = listOf("id"), dimensions = listOf(Dimension("region")), order = listOf(SortBy("id")))
        // Columns get no alias but dimensions do, and region is ordered once, after the explicit
        // id key.
        assertEquals("""SELECT "id", "region" AS "region" FROM "orders" GROUP BY "region" ORDER BY "id", "region"""", compile(POSTGRESQL, detail).text)
    }

    @Test
    fun `file connector refuses escaping, missing, non-file and unknown-format relations and skips tool folders`() = runBlocking {
        val root = dir.resolve("root").createDirectories()
        dir.resolve("x.csv").writeText("a\n1\n")
        // The path of root2 starts with the text of root, yet it lies outside it.
        dir.resolve("root2").createDirectories().resolve("a.csv").writeText("a\n1\n")
        root.resolve("a.csv").writeText("x,y\n1,true\n")
        root.resolve("notes.txt").writeText("hi")
        root.resolve("node_modules").createDirectories().resolve("b.csv").writeText("a\n")
        root.resolve("sub").createDirectories().resolve("c.tsv").writeText("a\n")
        // The connector reads whatever folder the lambda returns, here root.
        val files = FileConnector({ root })
        val b = Binding("files", "")
        // Runs a schema read that must fail and returns its status, error code and detail.
        fun fail(name: String) = assertFailsWith<RequestException> { runBlocking { files.getRelationSchema(b, RelationRef(name)) } }.let { Triple(it.status, it.errorCode, it.detail) }
        val outside = Triple(403, "DATA_REQUEST", "Only files inside the open folder are read.")
        // "../y.csv" does not exist yet still gets 403, so escape is checked before existence.
        listOf("../x.csv", "../y.csv", "../root2/a.csv").forEach { assertEquals(outside, fail(it), it) }
        assertEquals(Triple(404, "DATA_NOT_FOUND", "There is no missing.csv in the open folder."), fail("missing.csv"))
        assertEquals(Triple(404, "DATA_NOT_FOUND", "There is no file sub in the open folder."), fail("sub"))
        assertEquals(Triple(422, "DATA_UNSUPPORTED", "notes.txt is not a data file this reads (csv, jsonl, ndjson, tab, tsv)."), fail("notes.txt"))
        val fields = listOf(RelationField("x", "number (inferred)", FieldType.NUMBER), RelationField("y", "boolean (inferred)", FieldType.BOOLEAN))
        // Header x,y with the single row 1,true gives NUMBER and BOOLEAN from one sampled row.
        assertEquals(fields to 1, files.getRelationSchema(b, RelationRef("a.csv")).let { it.fields to it.sampledRowCount })
        fun list(target: String) = runBlocking { files.listRelations(Binding("files", target)).map { it.name } }
        // Listing from the root skips node_modules and names nested files by relative path.
        assertEquals(listOf("a.csv", "sub/c.tsv"), list(""))
        // Naming a skipped folder as the target lists it anyway.
        assertEquals(listOf("node_modules/b.csv"), list("node_modules"))
        // A file target lists just that file; an unsupported file lists nothing, without error.
        assertEquals(listOf("a.csv"), list("a.csv"))
        assertEquals(emptyList(), list("notes.txt"))
    }

    @Test
    fun `schema inference needs every non-empty value to fit a type, skips empties, rejects leading zeros and samples up to the limit`() {
        val rows = listOf(
            mapOf("b" to "true", "n" to "1", "t" to "2024-01-15", "x" to "1", "e" to "", "z" to "007", "m" to "-0"),
            mapOf("b" to "false", "n" to "", "t" to "2024-01-15 10:30:00", "x" to "2024-01-15", "e" to null, "z" to "-012", "m" to "0.5"),
            mapOf("b" to "x", "n" to "x", "t" to "x", "x" to "x", "e" to "x", "z" to "x", "m" to "x"),
        )
        val types = listOf("b" to FieldType.BOOLEAN, "n" to FieldType.NUMBER, "t" to FieldType.TIME, "x" to FieldType.TEXT, "e" to FieldType.TEXT, "z" to FieldType.TEXT, "m" to FieldType.NUMBER)
        // Sampling 2 rows never sees the "x" row. b with true and false is BOOLEAN, n skips "" and
        // stays NUMBER, and t mixes a date and a date-time into TIME. x mixes a number and a date
        // into TEXT, e with only empty and null is TEXT, z with leading zeros is TEXT, and m with
        // "-0" and "0.5" is NUMBER.
        assertEquals(types.map { (n, k) -> RelationField(n, "${k.id} (inferred)", k) } to 2, SchemaInferrer.inferSchema(rows.asSequence(), 2))
        // With a limit of 1000 all three rows are sampled.
        assertEquals(3, SchemaInferrer.inferSchema(rows.asSequence(), 1000).second)
    }

    @Test
    fun `values compare numerically ignoring scale, as times, or by character code, and unparseable gives null`() {
        // Numbers ignore scale, and .sign is checked since only the sign of a comparison is fixed.
        assertEquals(0, ValueComparator.compareValues("1.0", "1", FieldType.NUMBER))
        assertEquals(1, ValueComparator.compareValues("10", "9", FieldType.NUMBER)?.sign)
        assertEquals(null, ValueComparator.compareValues("1", "x", FieldType.NUMBER))
        assertEquals(0, ValueComparator.compareValues("2024-01-15", "2024-01-15T00:00", FieldType.TIME))
        assertEquals(-1, ValueComparator.compareValues("2024-01-15", "2024-01-18", FieldType.TIME)?.sign)
        assertEquals(null, ValueComparator.compareValues("soon", "2024-01-16", FieldType.TIME))
        // TEXT compares by character code, so "10" < "9".
        assertEquals(-1, ValueComparator.compareValues("10", "9", FieldType.TEXT)?.sign)
    }

    @Test
    fun `parseDateTime accepts each form, drops the offset without converting, and gives null for blank or other text`() {
        val at = LocalDateTime.of(2024, 1, 15, 10, 30)
        // Offsets (+02:00, -05:00, Z) are dropped and 10:30 kept unconverted; either separator,
        // seconds and surrounding spaces are accepted.
        listOf("2024-01-15T10:30", "2024-01-15T10:30+02:00", "2024-01-15 10:30-05:00", "2024-01-15T10:30Z", " 2024-01-15 10:30:00 ").forEach { assertEquals(at, TimeBuckets.parseDateTime(it), it) }
        assertEquals(LocalDateTime.of(2024, 1, 15, 0, 0), TimeBuckets.parseDateTime("2024-01-15"))
        // Day-first dates and time-only text give null, as blanks do.
        listOf(null, "", "   ", "15/01/2024", "10:30").forEach { assertEquals(null, TimeBuckets.parseDateTime(it), "$it") }
    }

    @Test
    fun `digest length-prefixes each part in UTF-8 bytes so boundaries and null differ`() {
        // The expected values are fixed hex digests of 64 characters. "ab","c" and "a","bc" join
        // to the same text but differ because each part carries its length.
        assertEquals("430fb1b4ac43316eca81fab27a1930ab8eff8fef6a1dc7903dce44bbc2790dc5", Hashing.digest(listOf("ab", "c")))
        assertEquals("5310a58788781ab25d5ad7c3f85035824b4eb7bdfa394e0ac2186271472b5492", Hashing.digest(listOf("a", "bc")))
        assertEquals("45c04e339740c73c7e0959c8a5fa41ffcd9a166b343a2e7393e92c8964af0c36", Hashing.digest(listOf(null)))
        // "é" is one character but two bytes in UTF-8, and the length prefix counts bytes.
        assertEquals("2f23c71856587c2a6ffdb64f0e11e9940b35da318947308f6a02ee01898e6107", Hashing.digest(listOf("é")))
        assertNotEquals(Hashing.digest(listOf(null)), Hashing.digest(listOf("")))
    }
}
