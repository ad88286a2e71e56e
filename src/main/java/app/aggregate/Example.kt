/*
 * Sets up a resolver, three connectors, a registry and the facade from the folder argument and an
 * optional JDBC URL, then makes every later call through the facade alone. Each guarded step
 * prints its failure and lets the run continue, so a folder without lineage still reaches the file
 * read. Reading takes two calls: prepareRead yields a digest, and runRead gets that digest with
 * the same query and budget.
 */
package app.aggregate

import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.chart.ChartKind
import com.altatix.dataengineering.chart.ChartSpec
import com.altatix.dataengineering.chart.Encoding
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.lineage.Direction
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.Measure
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.query.QueryManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking

/**
 * The library's one short example: `Example <folder> [jdbc-url]` builds the facade over the folder as a
 * caller would, prints the connectors and the lineage, writes the lineage page, and counts the rows of
 * the first data file by its first field. A JDBC URL is saved as the connection "db", whose relations
 * are listed too.
 */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.firstOrNull() ?: return@runBlocking println("Usage: Example <folder> [jdbc-url]"))
    // The engine is the first one whose id, written as jdbc:<id>:, starts the URL; if none
    // matches, the message is printed and the whole run ends.
    val saved = args.getOrNull(1)?.let { url ->
        val engine = DatabaseEngine.entries.firstOrNull { url.startsWith("jdbc:${it.id}:") }
        listOf(SavedConnection("db", engine ?: return@runBlocking println("No engine is known for $url."), url))
    }
    // With no URL the resolver is empty, so resolving any id ends in its 404 naming no known ids.
    val resolver = ConnectionResolver(saved.orEmpty())
    val connectors = listOf(FileConnector({ folder }), DbtConnector(), SqlConnector(SqlGateway(resolver, QueryManager(resolver))))
    // The facade gets the same folder lambda as the file connector, and the runBlocking scope.
    val facade = DataEngineeringFacade({ folder }, ConnectorRegistry(connectors), this)
    val out = Files.createTempDirectory("data-engineering-example")
    // The file connector's binding, with an empty target, is shared by every file step.
    val files = Binding("files", "")
    val budget = ReadBudget(maxRows = 1_000, timeoutSeconds = 30, maxScanRecords = 1_000_000)
    // Prints any Exception from a step, giving a RequestException's status and error code, so one
    // failing step does not stop the next.
    suspend fun step(block: suspend () -> Unit) = try {
        block()
    } catch (e: Exception) {
        println(if (e is RequestException) "${e.status} ${e.errorCode}: ${e.message}" else "${e::class.simpleName}: ${e.message}")
    }

    facade.listConnectors().forEach { println("${it.info.id}: ${it.info.name} (${it.capabilities.joinToString { c -> c.id }}) ${it.info.engines}") }
    step {
        val view = facade.lineage(LineageRequest(null, Direction.BOTH, 3, tests = false))
        println("Lineage: ${view.assets.size} of ${view.totalAssets} assets, ${view.edges.size} edges. ${view.note.orEmpty()}")
        view.diagnostics.forEach { println("  ${it.message}") }
        out.resolve("lineage.html").apply { writeText(facade.lineageText(LineageRequest(null, Direction.BOTH, 3, false))) }.also { println("Wrote $it") }
    }
    step {
        val relations = facade.relations(files)
        println("Data files: ${relations.joinToString { it.name }.ifEmpty { "none" }}")
        // With no data file the step ends here, and so does the read below.
        val first = relations.firstOrNull() ?: return@step
        val schema = facade.describe(DescribeRequest(files, first))
        println("${first.name}: ${schema.fields.joinToString { "${it.name} ${it.kind.id}" }}")
        val field = schema.fields.firstOrNull()?.name ?: return@step
        val query = AggregateQuery(first, dimensions = listOf(Dimension(field)), measures = listOf(Measure(Aggregation.COUNT)))
        // This first call has no digest; its digest then goes to runRead along with the same query
        // and budget.
        val prepared = facade.prepareRead(ReadRequest(files, query, null, budget))
        println("Prepared: ${prepared.native} (digest ${prepared.digest.take(12)})")
        val table = facade.runRead(ReadRequest(files, query, prepared.digest, budget))
        table.rows.forEach { println("  ${it.joinToString(" | ")}") }
        println("${table.coverage.id} result. ${table.note.orEmpty()}")
        val page = facade.renderChart(ChartRequest(ChartSpec(1, ChartKind.TABLE, Encoding(field), Encoding("count")), table))
        out.resolve("chart.html").apply { writeText(page) }.also { println("Wrote $it") }
    }
    // Runs only when a URL was given, and prints db's relations by their dotted labels.
    if (saved != null) step { println("Relations of db: ${facade.relations(Binding("sql", "db")).joinToString { it.label() }}") }
}
