package com.altatix.datasource.query

import app.aggregate.ConnectionResolver
import app.aggregate.RequestException
import com.altatix.datasource.engine.DatabaseEngine
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A result column: its label and the driver's type name. */
data class QueryColumn(val name: String, val type: String)

/** One page of a query's rows, cells as text; [more] is true only when another row is certainly left. */
data class QueryPage(
    val id: String,
    val columns: List<QueryColumn>,
    val rows: List<List<String?>>,
    val more: Boolean,
)

/**
 * Runs SQL on saved connections and pages through the results. A query with rows left keeps its
 * cursor (connection, statement and result set) under its query id until its rows run out or it is
 * closed.
 */
class QueryManager(private val resolver: ConnectionResolver) {
    private val cursors = ConcurrentHashMap<String, Cursor>()

    /** Runs [request] and returns its first page. */
    suspend fun execute(request: QueryRequest): QueryPage {
        val resolved = resolver.resolve(request.connectionId)
        val engine = resolved.profile.engine
        return withContext(Dispatchers.IO) {
            var connection: Connection? = null
            var statement: PreparedStatement? = null
            var results: ResultSet? = null
            try {
                connection = resolved.open()
                val pageSize = request.pageSize.coerceAtLeast(1)
                // PostgreSQL's driver streams rows only inside a transaction; otherwise it loads them all.
                if (engine in PG_WIRE) connection.autoCommit = false
                statement = connection.prepareStatement(request.sql)
                statement.queryTimeout = request.timeoutSeconds.coerceAtLeast(0)
                statement.fetchSize = pageSize.coerceAtMost(10_000) + 1
                request.params.forEachIndexed { i, value ->
                    // An untyped parameter lets PostgreSQL infer the column's own type; text would not
                    // compare with an integer or a timestamp there.
                    if (engine in PG_WIRE) statement.setObject(i + 1, value, Types.OTHER) else statement.setString(i + 1, value)
                }
                results = statement.executeQuery()
                val meta = results.metaData
                val columns = (1..meta.columnCount).map { QueryColumn(meta.getColumnLabel(it), meta.getColumnTypeName(it) ?: "") }
                val cursor = Cursor(connection, statement, results, columns, pageSize, results.next())
                cursors[request.queryId] = cursor
                readPage(request.queryId, cursor)
            } catch (e: Throwable) {
                closeQuietly(connection, statement, results)
                throw e
            }
        }
    }

    /** The next page of the open query [id]; a 404 when no such query is open. */
    suspend fun fetchNext(id: String): QueryPage {
        val cursor = cursors[id] ?: throw unknownQuery(id)
        return withContext(Dispatchers.IO) { readPage(id, cursor) }
    }

    /** Closes the query [id] if it is still open. */
    suspend fun closeCursor(id: String) {
        val cursor = cursors.remove(id) ?: return
        withContext(Dispatchers.IO) { cursor.close() }
    }

    /** Up to a page of rows; the row after them is read ahead so [QueryPage.more] is exact. */
    private fun readPage(id: String, cursor: Cursor): QueryPage {
        try {
            val rows = ArrayList<List<String?>>()
            val width = cursor.columns.size
            while (cursor.hasRow && rows.size < cursor.pageSize) {
                rows += (1..width).map { cursor.results.getString(it) }
                cursor.hasRow = cursor.results.next()
            }
            if (!cursor.hasRow) {
                cursors.remove(id, cursor)
                cursor.close()
            }
            return QueryPage(id, cursor.columns, rows, cursor.hasRow)
        } catch (e: Throwable) {
            cursors.remove(id, cursor)
            cursor.close()
            throw e
        }
    }

    private fun unknownQuery(id: String) =
        RequestException(404, "DATA_NOT_FOUND", "There is no open query \"$id\": it finished, was closed or never ran.")

    private class Cursor(
        val connection: Connection,
        val statement: PreparedStatement,
        val results: ResultSet,
        val columns: List<QueryColumn>,
        val pageSize: Int,
        /** Whether [results] stands on a row not yet returned. */
        var hasRow: Boolean,
    ) {
        fun close() = closeQuietly(connection, statement, results)
    }

    private companion object {
        /** Engines reached through PostgreSQL's driver. */
        val PG_WIRE = setOf(DatabaseEngine.POSTGRESQL, DatabaseEngine.COCKROACHDB)

        /** Closes in reverse order of opening; a failure to close one does not keep the others open. */
        fun closeQuietly(connection: Connection?, statement: PreparedStatement?, results: ResultSet?) {
            runCatching { results?.close() }
            runCatching { statement?.close() }
            runCatching { if (connection != null && !connection.isClosed && !connection.autoCommit) connection.rollback() }
            runCatching { connection?.close() }
        }
    }
}
