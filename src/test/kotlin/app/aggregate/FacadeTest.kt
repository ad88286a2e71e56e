/*
 * Drives DataEngineeringFacade end to end over a copy of the shop fixture. It covers listing
 * connectors, lineage and impact from the dbt project, catalog caching, described and reviewed
 * reads of csv, tsv and ndjson files, chart checks and HTML pages. Reads follow a two-step order:
 * prepareRead yields a digest, and runRead or visualize must carry it. Failures are checked by the
 * status of a RequestException, and each test gets its own temporary copy, so appending to a file
 * touches no other test.
 */
package app.aggregate

import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ImpactRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.VisualizeRequest
import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.chart.Encoding
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.Capability
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.lineage.Direction
import com.altatix.dataengineering.lineage.LineageDiff
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.Measure
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultField
import com.altatix.dataengineering.read.ResultTable
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.appendText
import kotlin.io.path.copyToRecursively
import kotlin.io.path.toPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The jobs, each through the facade as the library's caller builds it, over the `shop` fixture. */
@OptIn(ExperimentalPathApi::class)
class FacadeTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The facade is lazy so the copy runs after JUnit has injected dir, and only in tests that use
     * the facade.
     */
    private val facade by lazy {
        // overwrite lets the copy land in the temp folder that already exists; appends change only
        // this copy.
        FacadeTest::class.java.getResource("/shop")!!.toURI().toPath().copyToRecursively(dir, followLinks = false, overwrite = true)
        facadeOver(dir)
    }

    private val files = Binding("files", "")
    private val budget = ReadBudget(maxRows = 1000, timeoutSeconds = 30, maxScanRecords = 1_000_000)

    /**
     * Runs block to completion, requires a RequestException, and returns its status, such as 404
     * or 409.
     */
    private fun statusOf(block: suspend () -> Unit): Int =
        assertFailsWith<RequestException> { runBlocking { block() } }.status

    @Test
    fun `lists the connectors with their capabilities`() {
        val cards = facade.listConnectors().associate { it.info.id to it.capabilities }
        // dbt has only RECOGNIZE; only the files connector can BROWSE and READ.
        assertEquals(mapOf("files" to setOf(Capability.BROWSE, Capability.READ), "dbt" to setOf(Capability.RECOGNIZE)), cards)
    }

    @Test
    fun `lineage around a focus by name or file path, 404 for an unknown one`() = runBlocking {
        // The upper-case name still finds stg_orders, looking one step each way with tests left
        // out.
        val byName = facade.lineage(LineageRequest("STG_ORDERS", Direction.BOTH, 1, tests = false))
        assertEquals(
            listOf("dbt:model.shop.orders_daily", "dbt:model.shop.stg_orders", "dbt:source.shop.raw.orders"),
            byName.assets.map { it.id },
        )
        assertEquals("dbt:model.shop.stg_orders", byName.focus)
        assertEquals(4, byName.totalAssets)
        // totalAssets counts four assets, while only the three within one step are shown.
        assertEquals("Showing 3 of 4 assets: both within 1 steps of stg_orders.", byName.note)
        // In this id order, the second asset is stg_orders itself, with its column types.
        assertEquals(listOf("id", "amount"), byName.assets[1].fields.map { it.name })
        assertEquals("INTEGER", byName.assets[1].fields[0].type)

        // A relative file path finds its model, and eight steps upstream give three assets in all.
        val byPath = facade.lineage(LineageRequest("./models/orders_daily.sql", Direction.UPSTREAM, 8, tests = true))
        assertEquals("dbt:model.shop.orders_daily", byPath.focus)
        assertEquals(3, byPath.assets.size)
        assertEquals(404, statusOf { facade.lineage(LineageRequest("nope", Direction.BOTH, 2, tests = false)) })
    }

    @Test
    fun `a folder with no project has an empty view with a note`() = runBlocking {
        // Only the new empty subfolder is scanned, so no dbt project is found.
        val view = facadeOver(Files.createDirectory(dir.resolve("empty"))).lineage(LineageRequest(null, Direction.BOTH, 2, false))
        assertTrue(view.assets.isEmpty())
        assertTrue(view.note!!.startsWith("No lineage in this folder"))
    }

    @Test
    fun `impact of a changed source`() = runBlocking {
        // The change is named as schema.table and resolves to the dbt source's id.
        val impact = facade.impact(ImpactRequest(listOf("raw.orders")))
        assertEquals(listOf("dbt:source.shop.raw.orders"), impact.changed)
        assertEquals(listOf("dbt:model.shop.stg_orders"), impact.direct.map { it.id })
        assertEquals(
            listOf("dbt:model.shop.orders_daily", "dbt:test.shop.not_null_stg_orders_id", "dbt:exposure.shop.sales_dashboard"),
            impact.indirect.map { it.id },
        )
        assertEquals(3, impact.indirect.last().path.size)
        assertTrue(impact.unresolved.isEmpty() && impact.cycles.isEmpty())
    }

    @Test
    fun `the catalog is cached until a recognizer file changes, and the diff seeds what stays`() = runBlocking {
        val first = facade.loadCatalog()
        // The second call returns the same instance, since nothing has changed.
        assertTrue(first === facade.loadCatalog())
        assertEquals(5 * 400L + 2 * 120 + 16 * 2 + 4 * 240, first.weight())
        // Appending a space changes manifest.json without breaking its JSON, which is enough to
        // force a reload.
        dir.resolve("target/manifest.json").appendText(" ")
        val second = facade.loadCatalog()
        assertTrue(first !== second)
        val diff = LineageDiff(listOf("dbt:gone"), emptyList(), listOf("dbt:model.shop.stg_orders"), emptyList(), first.graph.edges.take(1))
        // dbt:gone is absent from the new graph and yields no seed; both seeds are ids in the
        // second graph.
        assertEquals(setOf("dbt:exposure.shop.sales_dashboard", "dbt:model.shop.stg_orders"), diff.seeds(second.graph))
    }

    @Test
    fun `reads a csv, a tsv and an ndjson file by day`() = runBlocking {
        // Relations are listed by file name in alphabetical order.
        assertEquals(listOf("events.ndjson", "orders.csv", "returns.tsv"), facade.relations(files).map { it.name })
        val expected = mapOf(
            "orders.csv" to listOf(listOf("2026-11-02", "10"), listOf("2026-11-03", "10.0")),
            "returns.tsv" to listOf(listOf("2026-11-02", "10"), listOf("2026-11-03", "4")),
            "events.ndjson" to listOf(listOf("2026-11-02", "4.5")),
        )
        for ((file, rows) in expected) {
            val schema = facade.describe(DescribeRequest(files, RelationRef(file)))
            // All three formats infer the same four columns: a number, a time, a text and a
            // number.
            assertEquals(listOf(FieldType.NUMBER, FieldType.TIME, FieldType.TEXT, FieldType.NUMBER), schema.fields.map { it.kind })
            val request = ReadRequest(files, dailyNorth(file), null, budget)
            // prepareRead validates the request and returns its digest, and runRead accepts the
            // request only when it carries that digest.
            val prepared = facade.prepareRead(request)
            val table = facade.runRead(request.copy(digest = prepared.digest))
            // Cells are compared as text, so "10" and "10.0" are different expectations.
            assertEquals(rows, table.rows, file)
            assertEquals(Coverage.COMPLETE, table.coverage)
        }
    }

    @Test
    fun `a read is refused when invalid, unreviewed or stale`() = runBlocking {
        // price is not a field of orders.csv, so preparing fails with 422 before anything is read.
        val bad = dailyNorth("orders.csv").copy(measures = listOf(Measure(Aggregation.SUM, "price")))
        val invalid = assertFailsWith<RequestException> { facade.prepareRead(ReadRequest(files, bad, null, budget)) }
        assertEquals(422, invalid.status)
        assertEquals("Measure \"price\" is not a field of orders.csv.", invalid.detail)
        val request = ReadRequest(files, dailyNorth("orders.csv"), null, budget)
        // A request with no digest was never reviewed, so it gets 400.
        assertEquals(400, statusOf { facade.runRead(request) })
        val digest = facade.prepareRead(request).digest
        // Appending a north row for a new day changes the file after its digest was taken, so the
        // old digest gets 409.
        dir.resolve("orders.csv").appendText("5,2026-11-04 10:00:00,north,1\n")
        assertEquals(409, statusOf { facade.runRead(request.copy(digest = digest)) })
    }

    @Test
    fun `checks a chart spec against its table`() {
        assertTrue(facade.checkChart(ChartRequest(lineSpec, salesTable)).drawable)
        // region is text, so it cannot be the y of a line chart.
        val bad = facade.checkChart(ChartRequest(lineSpec.copy(y = Encoding("region")), salesTable))
        assertEquals(listOf("y \"region\" is text; a line chart draws numbers."), bad.problems)
    }

    @Test
    fun `renders a chart page with every series, and refuses an undrawable one`() {
        val page = facade.renderChart(ChartRequest(lineSpec, salesTable))
        assertTrue(page.startsWith("<!doctype html>") && "--de-blue" in page && "data-toggle" in page)
        // There is one line per region, north and south, even though south's second value is null.
        assertEquals(2, Regex("<path class=\"line\"").findAll(page).count())
        assertTrue("data-n=\"north\"" in page && "data-n=\"south\"" in page)
        // x names no column, so the chart is undrawable and rendering refuses it with 422.
        assertEquals(422, statusOf { facade.renderChart(ChartRequest(lineSpec.copy(x = Encoding("nope")), salesTable)) })
    }

    @Test
    fun `the lineage page inlines its styles and script and draws a card per asset`() = runBlocking {
        val page = facade.lineageText(LineageRequest(null, Direction.BOTH, 2, tests = true))
        assertTrue(page.startsWith("<!doctype html>") && "--de-muted" in page && "lineage-data" in page)
        assertEquals(5, Regex("<g class=\"node ").findAll(page).count())
        assertTrue("<script>" in page && "id=\"panel\"" in page)
    }

    @Test
    fun `visualizes a reviewed read`() = runBlocking {
        val read = ReadRequest(files, dailyNorth("orders.csv"), null, budget)
        val spec = ChartSpec(1, ChartKind.BAR, Encoding("day"), Encoding("sum_amount"))
        // visualize needs the reviewed digest too.
        assertEquals(400, statusOf { facade.visualize(VisualizeRequest(read, spec)) })
        val page = facade.visualize(VisualizeRequest(read.copy(digest = facade.prepareRead(read).digest), spec))
        // There is one bar per north day.
        assertEquals(2, Regex("<rect class=\"bar\"").findAll(page).count())
    }

    /**
     * Sums amount per day for region north; Measure.output names that column sum_amount, which is
     * the column the visualize spec plots.
     */
    private fun dailyNorth(file: String) = AggregateQuery(
        relation = RelationRef(file),
        dimensions = listOf(Dimension("day", com.altatix.dataengineering.read.TimeBucket.DAY)),
        measures = listOf(Measure(Aggregation.SUM, "amount")),
        filters = listOf(Filter("region", FilterOp.EQ, listOf("north"))),
    )

    /**
     * x is day, y is sales in EUR, and there is one series per region.
     */
    private val lineSpec = ChartSpec(1, ChartKind.LINE, Encoding("day"), Encoding("sales", unit = "EUR"), Encoding("region"))

    /**
     * Two days each for north and south; south's second sales value is null.
     */
    private val salesTable = ResultTable(
        listOf(ResultField("day", FieldType.TIME), ResultField("region", FieldType.TEXT), ResultField("sales", FieldType.NUMBER)),
        listOf(
            listOf("2026-11-02", "north", "10"), listOf("2026-11-03", "north", "12"),
            listOf("2026-11-02", "south", "4"), listOf("2026-11-03", "south", null),
        ),
        Coverage.COMPLETE, "sales.csv", "Scan sales.csv", 0L, null,
    )

    companion object {
        // Both folder providers return the same folder, and the SupervisorJob keeps one failed
        // child from cancelling the others.
        fun facadeOver(folder: Path) = DataEngineeringFacade(
            { folder },
            ConnectorRegistry(listOf(FileConnector({ folder }), DbtConnector())),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }
}
