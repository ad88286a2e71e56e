/*
 * Exposes the data files under an opened folder as relations: it lists them, infers a schema by
 * sampling rows, prepares an aggregate read with a content signature, and runs that read. Each
 * public method does its blocking file work on the IO dispatcher inside runInterruptible, so
 * coroutine cancellation interrupts the reading thread. Every call re-resolves the folder through
 * folderProvider and re-checks that the requested path stays inside it, so no path state is kept
 * between calls. Reads are wrapped in a tracker span that ends as complete, cancelled or failed.
 */
package app.aggregate

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.read.AggregateQuery
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable
import com.altatix.notification.Work
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The local-file reader: data files in the opened folder, read and aggregated locally into a
 * [ResultTable]. The format of each file is resolved through the [FormatRegistry].
 */
class FileConnector(
    private val folderProvider: () -> Path,
    private val tracker: OperationTracker = OperationTracker.defaultTracker(),
    private val registry: FormatRegistry = FormatRegistry(),
) : ReadPlanner {
    /**
     * Engines are the registry's extensions, captured once when the connector is constructed.
     */
    private val info = ConnectorInfo(
        id = "files",
        name = "Local data files",
        kind = "files",
        engines = registry.allExtensions(),
    )

    override val connectorInfo: ConnectorInfo = info

    override suspend fun listRelations(binding: Binding): List<RelationRef> =
        runInterruptible(Dispatchers.IO) { listEntries(binding) }

    override suspend fun getRelationSchema(binding: Binding, relation: RelationRef): RelationSchema =
        runInterruptible(Dispatchers.IO) { describeFile(relation) }

    override suspend fun prepareAggregate(
        binding: Binding,
        query: AggregateQuery,
        schema: RelationSchema,
    ): PreparedRead = runInterruptible(Dispatchers.IO) { buildPreparedRead(query, binding, schema) }

    override suspend fun executeRead(
        binding: Binding,
        read: PreparedRead,
        budget: ReadBudget,
    ): ResultTable {
        // The schema is inferred again from the file's current contents instead of reusing the one
        // given to prepareAggregate, so the file is read once for sampling and once for
        // aggregation.
        val schema = getRelationSchema(binding, read.query.relation)
        return runInterruptible(Dispatchers.IO) { readTable(read, schema, budget) }
    }

    /** The opened folder, resolved so symlinked roots compare against real file paths. */
    private fun resolveFolder(): Path = folderProvider().toRealPath()

    /** The file a relation names inside the opened folder, traversal-checked and format-resolved. */
    private fun locateFile(relation: RelationRef): Pair<Path, FileRowSource> {
        val folder = resolveFolder()
        // resolveInside already throws 403 or 404, so this check only rejects paths that exist but
        // are not regular files, such as directories.
        val path = resolveInside(folder, relation.name)
        if (!path.isRegularFile()) {
            throw RequestException(404, "DATA_NOT_FOUND", "There is no file ${relation.name} in the open folder.")
        }
        // A 422 results when the registry has no format for the file, and the message lists every
        // extension it does accept.
        val source = registry.formatFor(path) ?: throw RequestException(
            422,
            "DATA_UNSUPPORTED",
            "${relation.name} is not a data file this reads (${registry.allExtensions().joinToString()}).",
        )
        return path to source
    }

    /** Resolve [name] under [base], refusing any path that escapes it (symlinks included if present). */
    private fun resolveInside(base: Path, name: String): Path {
        // Normalizing collapses ".." before the prefix check, for example base /data with name
        // "../etc/x" becomes /etc/x and is refused.
        val requested = base.resolve(name).normalize()
        // Only an existing path can be followed through symlinks; a missing one keeps its
        // normalized form so the containment check still runs before the 404.
        val real = if (requested.exists()) requested.toRealPath() else requested
        // Path.startsWith compares whole name elements, so /data2 does not count as inside /data.
        if (!real.startsWith(base)) {
            throw RequestException(403, "DATA_REQUEST", "Only files inside the open folder are read.")
        }
        if (!real.exists()) {
            throw RequestException(404, "DATA_NOT_FOUND", "There is no $name in the open folder.")
        }
        return real
    }

    /** Every readable data file under [base], bounded in depth and in count. */
    private fun listFiles(base: Path): List<Path> {
        val found = mutableListOf<Path>()
        // With no visit options and a depth limit of 6, symbolic links to directories are not
        // followed and deeper files are never visited.
        Files.walkFileTree(
            base,
            emptySet(),
            6,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = when {
                    // The base itself is never skipped, so opening a folder named build still
                    // lists its contents.
                    dir != base && dir.fileName.toString() in SKIP_DIRS -> FileVisitResult.SKIP_SUBTREE
                    else -> FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile && registry.formatFor(file) != null) found.add(file)
                    // The walk stops after 2000 matches; which files make the cut depends on the
                    // filesystem's visit order, although the result is sorted afterwards.
                    return if (found.size >= 2000) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                }
            },
        )
        return found
    }

    private fun listEntries(binding: Binding): List<RelationRef> {
        val folder = resolveFolder()
        // A blank target lists the whole opened folder.
        val scope = resolveInside(folder, binding.target.ifBlank { "." })
        // A file target yields one entry only if the registry recognizes it, and an empty list
        // otherwise.
        val files = if (scope.isDirectory()) listFiles(scope) else listOfNotNull(scope.takeIf { registry.formatFor(it) != null })
        // Names are made relative to the opened folder, not to the scope, so locateFile can
        // resolve them later.
        return files
            .map { RelationRef(name = folder.relativize(it).toString(), format = "file") }
            .sortedBy { it.name }
    }

    private fun describeFile(relation: RelationRef): RelationSchema {
        val (file, source) = locateFile(relation)
        val (columns, sampled) = source.readRows(file) { SchemaInferrer.inferSchema(it, 1000) }
        return RelationSchema(relation.copy(format = "file"), columns, sampledFromRows = true, sampledRowCount = sampled)
    }

    private fun buildPreparedRead(query: AggregateQuery, binding: Binding, schema: RelationSchema): PreparedRead {
        val (file, source) = locateFile(query.relation)
        val describe = QueryRenderer.describe(query, query.relation.name, source.id)
        val filterValues = QueryRenderer.filterValues(query)
        // Size and modification time stand in for the content, so editing the file changes the
        // read's signature.
        val version = "${Files.size(file)}@${Files.getLastModifiedTime(file).toMillis()}"
        val fields = QueryValidator.resultFields(query, schema)
        // The signature covers the connector, relation, file version, rendered description and
        // filter values; a change in any of them gives a different signature.
        val signature = Hashing.digest(listOf(connectorInfo.id, query.relation.name, version, describe) + filterValues)
        return PreparedRead(binding, query, describe, filterValues, fields, signature)
    }

    private fun readTable(read: PreparedRead, schema: RelationSchema, budget: ReadBudget): ResultTable {
        val (file, source) = locateFile(read.query.relation)
        val work = Work("data-read", "Read of ${read.query.relation.name}", folderProvider().toString())
        val span = tracker.begin(work)
        // The span is marked complete only after aggregation returns.
        return try {
            source.readRows(file) {
                ResultAggregator.aggregate(it, read.query, schema, budget, read.query.relation.name, read.native)
            }.also { span.complete("") }
        } catch (error: CancellationException) {
            span.cancel()
            throw error
        } catch (error: InterruptedException) {
            span.cancel()
            throw error
        } catch (error: Throwable) {
            // Any other error is recorded with its classification and rethrown.
            span.fail(ErrorClassifier.classify(error))
            throw error
        }
    }

    companion object {
        /**
         * These directory names are skipped at any depth below the listed scope.
         */
        val SKIP_DIRS = setOf(
            ".git",
            "node_modules",
            "build",
            "target",
            "dist",
            ".venv",
            "venv",
            "__pycache__",
            ".gradle",
            "dbt_packages",
        )
    }
}
