/*
 * Exercises the SQL connector end to end through DataEngineeringFacade against a fresh SQLite file
 * under a JUnit temporary directory. Each test calls facade(), which creates and fills the orders
 * table, then wires a resolver holding one SQLite and one Redis saved connection, a registry with
 * the SQL connector as its sole entry, and the facade itself. Reads go through two steps:
 * prepareRead yields a digest, and runRead is then given the same request carrying that digest.
 */
package app.aggregate

import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.Coverage
import com.altatix.dataengineering.read.Dimension
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Filter
import com.altatix.dataengineering.read.FilterOp
import com.altatix.dataengineering.read.Measure
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.TimeBucket
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.query.QueryManager
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SqlConnectorTest {
    @TempDir
    lateinit var dir: Path

    private val orders = RelationRef("orders", "")

    /**
     * Not cached: each call rewrites the same database file, so a test should build the facade
     * once and reuse it, as the grouped-read test does.
     */
    private fun facade(): DataEngineeringFacade {
        val url = "jdbc:sqlite:${dir.resolve("shop.db")}"
        DriverManager.getConnection(url).use { c ->
            c.createStatement().use { it.executeUpdate("CREATE TABLE orders (ts TIMESTAMP NOT NULL, amount INTEGER, region TEXT)") }
            c.prepareStatement("INSERT INTO orders VALUES (?, ?, ?)").use { insert ->
                listOf("01 09" to 5, "01 18" to 20, "02 10" to 30, "03 11" to 40, "03 12" to 15, "04 08" to 12)
                    .forEach { (at, amount) ->
                        val (day, hour) = at.split(" ")
                        // Timestamps are stored as text, so date("ts") in the generated SQL yields
                        // "2024-03-DD" strings.
                        insert.setString(1, "2024-03-$day $hour:00:00")
                        insert.setInt(2, amount)
                        // Even amounts are south and odd are north: 5 and 15 are north, and 20,
                        // 30, 40 and 12 are south.
                        insert.setString(3, if (amount % 2 == 0) "south" else "north")
                        insert.executeUpdate()
                    }
            }
        }
        // The Redis entry gives the refusal test a saved connection whose engine the SQL connector
        // cannot serve.
        val resolver =
            ConnectionResolver(
                listOf(
                    SavedConnection("shop", DatabaseEngine.SQLITE, url),
                    SavedConnection("cache", DatabaseEngine.REDIS, "redis://localhost"),
                ),
            )
        val registry = ConnectorRegistry(listOf(SqlConnector(SqlGateway(resolver, QueryManager(resolver)))))
        return DataEngineeringFacade({ dir }, registry, CoroutineScope(SupervisorJob()))
    }

    /**
     * Filtering amount > 10 drops the 5. Grouping by day then gives 01 → 20/1, 02 → 30/1, 03 →
     * 55/2 and 04 → 12/1. The limit of 3 keeps three groups, but maxRows = 2 lets only two
     * through.
     */
    private fun dailyRead(target: String) =
        ReadRequest(
            binding = Binding("sql", target),
            query =
                AggregateQuery(
                    relation = orders,
                    dimensions = listOf(Dimension("ts", TimeBucket.DAY, "day")),
                    measures = listOf(Measure(Aggregation.SUM, "amount"), Measure(Aggregation.COUNT)),
                    filters = listOf(Filter("amount", FilterOp.GT, listOf("10"))),
                    limit = 3,
                ),
            digest = null,
            budget = ReadBudget(maxRows = 2, timeoutSeconds = 10, maxScanRecords = 1_000),
        )

    @Test
    fun `lists the tables of a saved connection`() = runBlocking {
        assertEquals(listOf(RelationRef("orders", "", "TABLE")), facade().relations(Binding("sql", "shop")))
    }

    @Test
    fun `describes a table from the database's own types`() = runBlocking {
        // Expected nullability follows the DDL: ts is NOT NULL, while amount and region allow
        // nulls.
        val schema = facade().describe(DescribeRequest(Binding("sql", "shop"), orders))
        assertEquals(
            listOf(Triple("ts", FieldType.TIME, false), Triple("amount", FieldType.NUMBER, true), Triple("region", FieldType.TEXT, true)),
            schema.fields.map { Triple(it.name, it.kind, it.nullable) },
        )
    }

    @Test
    fun `a grouped read cut by its budget is partial`() = runBlocking {
        val facade = facade()
        val prepared = facade.prepareRead(dailyRead("shop"))
        // The digest from prepareRead is copied into a fresh request, since runRead is handed the
        // prepared digest rather than null.
        val table = facade.runRead(dailyRead("shop").copy(digest = prepared.digest))
        assertEquals(
            "SELECT date(\"ts\") AS \"day\", SUM(\"amount\") AS \"sum_amount\", COUNT(*) AS \"count\" FROM \"orders\" " +
                "WHERE \"amount\" > ? GROUP BY date(\"ts\") ORDER BY \"day\" LIMIT 3",
            table.native,
        )
        // The third group (03 → 55, 2) is produced by the SQL but dropped by the two-row budget.
        // Values come back as strings.
        assertEquals(listOf(listOf("2024-03-01", "20", "1"), listOf("2024-03-02", "30", "1")), table.rows)
        // Coverage is PARTIAL because the SQL limit allowed more groups than the row budget
        // passed.
        assertEquals(Coverage.PARTIAL, table.coverage)
        assertEquals("The read stopped at 2 rows (its budget); more groups were left unread.", table.note)
    }

    @Test
    fun `an engine without a SQL dialect is refused`() = runBlocking {
        // Naming the "cache" connection resolves to the REDIS engine, which prepareRead rejects as
        // a RequestException before any query runs.
        val error = assertFailsWith<RequestException> { facade().prepareRead(dailyRead("cache")) }
        assertEquals(422, error.status)
        assertEquals("DATA_UNSUPPORTED", error.errorCode)
    }
}
