package app.aggregate

import com.altatix.datasource.engine.DatabaseEngine
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A saved connection: the engine behind it, its JDBC [url], and the credentials when the URL lacks them. */
data class SavedConnection(
    val id: String,
    val engine: DatabaseEngine,
    val url: String,
    val user: String? = null,
    val password: String? = null,
)

/**
 * The saved connections, by id: resolves one to open it, and reads the tables and columns its
 * database lists through JDBC metadata.
 */
class ConnectionResolver(connections: List<SavedConnection>) {
    private val byId: Map<String, SavedConnection> = connections.associateBy { it.id }

    /** A saved connection, ready to be opened. */
    class ResolvedConnection(val profile: SavedConnection) {
        /** A new JDBC connection; the caller closes it. A 422 for an engine that is not reached over JDBC. */
        fun open(): Connection {
            if (profile.engine == DatabaseEngine.REDIS) {
                throw RequestException(
                    422,
                    "DATA_UNSUPPORTED",
                    "${profile.engine.id} is a key/value store: it has no tables to list, describe or read over JDBC.",
                )
            }
            val properties = Properties()
            profile.user?.let { properties.setProperty("user", it) }
            profile.password?.let { properties.setProperty("password", it) }
            return DriverManager.getConnection(profile.url, properties)
        }
    }

    /** The schemas of a connection, each with its tables and views. */
    data class SchemaTree(val schemas: List<SchemaNode>)

    data class SchemaNode(val name: String, val tables: List<TableNode>)

    /** A table or view; [kind] is the driver's TABLE_TYPE, such as TABLE or VIEW. */
    data class TableNode(val name: String, val kind: String)

    data class TableDescription(val columns: List<ColumnNode>)

    /** A column; [type] is the driver's type name, [nullable] null when the driver does not know. */
    data class ColumnNode(val name: String, val type: String, val nullable: Boolean?)

    /** The saved connection [id], or a 404 naming the ids that do exist. */
    fun resolve(id: String): ResolvedConnection =
        byId[id]?.let(::ResolvedConnection)
            ?: throw RequestException(
                404,
                "DATA_NOT_FOUND",
                "There is no saved connection \"$id\". Known: ${byId.keys.joinToString()}.",
            )

    /** The tables and views of connection [id], grouped by schema, system schemas left out. */
    suspend fun browse(id: String): SchemaTree {
        val resolved = resolve(id)
        return withContext(Dispatchers.IO) {
            resolved.open().use { connection ->
                val byCatalog = usesCatalogs(resolved.profile.engine)
                // MySQL and MariaDB call a database a catalog: only the current one is listed.
                val catalog = if (byCatalog) connection.catalog else null
                val tables = LinkedHashMap<String, MutableList<TableNode>>()
                connection.metaData.getTables(catalog, null, "%", arrayOf("TABLE", "VIEW")).use { rows ->
                    while (rows.next()) {
                        val schema = (if (byCatalog) rows.getString("TABLE_CAT") else rows.getString("TABLE_SCHEM")) ?: ""
                        if (schema.lowercase() in SYSTEM_SCHEMAS) continue
                        tables.getOrPut(schema) { ArrayList() } += TableNode(rows.getString("TABLE_NAME"), rows.getString("TABLE_TYPE"))
                    }
                }
                SchemaTree(tables.map { (schema, relations) -> SchemaNode(schema, relations) })
            }
        }
    }

    /**
     * The columns of [name] in [namespace] (a schema, or a database on MySQL and MariaDB) in their
     * table order; a blank namespace means the connection's current one. A 404 when none are found.
     */
    suspend fun describeTable(id: String, namespace: String, name: String): TableDescription {
        val resolved = resolve(id)
        val columns =
            withContext(Dispatchers.IO) {
                resolved.open().use { connection ->
                    val byCatalog = usesCatalogs(resolved.profile.engine)
                    val meta = connection.metaData
                    val wanted = namespace.ifBlank { if (byCatalog) connection.catalog else connection.schema }
                    val pattern = literalPattern(meta, name)
                    val rs =
                        if (byCatalog) {
                            meta.getColumns(wanted, null, pattern, "%")
                        } else {
                            meta.getColumns(null, wanted?.let { literalPattern(meta, it) }, pattern, "%")
                        }
                    rs.use { rows ->
                        val found = ArrayList<Pair<Int, ColumnNode>>()
                        while (rows.next()) {
                            // A pattern's `_` and `%` also match other characters, so the names are checked exactly.
                            val owner = rows.getString(if (byCatalog) "TABLE_CAT" else "TABLE_SCHEM")
                            if (rows.getString("TABLE_NAME") != name || (wanted != null && owner != null && owner != wanted)) continue
                            val nullable =
                                when (rows.getInt("NULLABLE")) {
                                    DatabaseMetaData.columnNoNulls -> false
                                    DatabaseMetaData.columnNullable -> true
                                    else -> null
                                }
                            found += rows.getInt("ORDINAL_POSITION") to
                                ColumnNode(rows.getString("COLUMN_NAME"), rows.getString("TYPE_NAME") ?: "", nullable)
                        }
                        found.sortedBy { it.first }.map { it.second }
                    }
                }
            }
        if (columns.isEmpty()) {
            val label = listOf(namespace, name).filter { it.isNotBlank() }.joinToString(".")
            throw RequestException(404, "DATA_NOT_FOUND", "Connection \"$id\" has no table or view \"$label\".")
        }
        return TableDescription(columns)
    }

    private fun usesCatalogs(engine: DatabaseEngine): Boolean =
        engine == DatabaseEngine.MYSQL || engine == DatabaseEngine.MARIADB

    /** [value] as a metadata search pattern; only the escape character itself is escaped, the result is filtered exactly. */
    private fun literalPattern(meta: DatabaseMetaData, value: String): String {
        val escape = meta.searchStringEscape
        return if (escape.isNullOrEmpty()) value else value.replace(escape, escape + escape)
    }

    private companion object {
        val SYSTEM_SCHEMAS = setOf("information_schema", "pg_catalog", "sys")
    }
}
