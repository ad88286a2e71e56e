package app.aggregate

import com.altatix.cache.MemoryPolicy
import com.altatix.dataengineering.Catalog
import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ImpactRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.LineageView
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.VisualizeRequest
import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.chart.ChartCheck
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.connector.ConnectorCard
import com.altatix.dataengineering.connector.Recognition
import com.altatix.dataengineering.connector.RelationRef
import com.altatix.dataengineering.connector.RelationSchema
import com.altatix.dataengineering.lineage.Impact
import com.altatix.dataengineering.read.PreparedRead
import com.altatix.dataengineering.read.ReadBudget
import com.altatix.dataengineering.read.ResultTable
import com.altatix.dataengineering.render.ChartInput
import com.altatix.dataengineering.render.LineageInput

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Entry point for the data engineering use cases: lineage, the cached catalog,
 * and reads through the source connectors. [ConnectorRegistry] holds the connectors.
 */
class DataEngineeringFacade(
  private val pathProvider: () -> Path,
  private val connectors: ConnectorRegistry,
  scope: CoroutineScope,
  private val chartRenderer: KeyMapper<ChartInput> = ChartHtmlRenderer(),
  private val lineageRenderer: KeyMapper<LineageInput> = LineageRenderer(),
) {
  /** Catalogs keyed by the folder's file signatures, weighed by [Catalog.weight]. */
  val cache =
    CoroutineCache<List<String>, Catalog>(
      scope = scope,
      policy = CATALOG_POLICY,
      weightFunction = Catalog::weight,
    )

  /** The cards of the known connectors. */
  fun listConnectors(): List<ConnectorCard> = connectors.getConnectorCards()

  /**
   * The working directory's catalog: the merged graph plus anything unreadable.
   * The cache key is the folder's path and every recognizer file's path, size and
   * modified time, taken off the caller's thread; any edit misses the cache.
   */
  suspend fun loadCatalog(): Catalog {
    val path = pathProvider()
    // The key is computed before the lookup. It holds the folder path, so two folders with
    // identical files never share a catalog.
    return cache.load(runInterruptible(Dispatchers.IO) { path.fileSignatures() }) {
      runInterruptible(Dispatchers.IO) { path.catalog() }
    }
  }

  /**
   * The lineage view around the requested focus, or around the most connected
   * asset of a large graph, with a note when only part of the graph is shown and
   * the diagnostics the catalog carries.
   */
  suspend fun lineage(request: LineageRequest): LineageView {
    val catalog = loadCatalog()
    val graph = catalog.graph
    val ids = request.focus?.let { resolveFocus(graph, it) }
    // A focus that resolves to no asset is a 404. Only an absent focus falls back to the default
    // view.
    if (request.focus != null && ids.isNullOrEmpty()) {
      throw RequestException(
        status = 404,
        errorCode = "DATA_NOT_FOUND",
        detail =
          "No asset is \"${request.focus}\": give an asset's id, a file that " +
            "declares one, or its name.",
      )
    }
    // Tests are hidden unless requested. A focus that is itself a test turns them on, since
    // filtering would otherwise remove the focus.
    val includeTests = request.tests || ids.orEmpty().any { graph.findAsset(it)?.kind == AssetKind.TEST }
    val visible = if (includeTests) graph else graph.withoutKinds(setOf(AssetKind.TEST))
    // The note appears only when no recognizer produced a recognition at all. An empty graph from
    // a recognized project gets no note.
    if (visible.assets.isEmpty()) {
      // An empty graph says why when no recognizer found a project.
      val note =
        if (catalog.recognizers.isEmpty()) {
          "No lineage in this folder: no recognizer found a project it reads " +
            "(dbt_project.yml)."
        } else {
          null
        }
      return LineageView(
        assets = emptyList(),
        edges = emptyList(),
        focus = null,
        totalAssets = 0,
        diagnostics = catalog.diagnostics,
        note = note,
      )
    }
    // An explicit focus uses its first resolved id. Without one, a graph of up to 60 visible
    // assets is shown whole with no focus. A larger graph centres on its most connected asset.
    val focusId = ids?.first() ?: if (visible.assets.size <= 60) null else mostConnectedAssetId(visible)
    // A depth of 0 becomes 1, and 20 becomes 8.
    val depth = request.depth.coerceIn(1, 8)
    val seeds = ids.orEmpty().ifEmpty { listOfNotNull(focusId) }
    val reachable =
      if (seeds.isEmpty()) {
        visible
      } else {
        // Every resolved id seeds its own walk, and the view is the union of the assets each walk
        // reaches. A name shared by several assets therefore shows all of their neighbourhoods.
        visible.subgraph(seeds.flatMapTo(HashSet()) { LineageDepth.depths(visible, it, request.direction, depth).keys })
      }
    // A smaller reachable set implies seeds is non-empty, because an empty seed list keeps the
    // whole visible graph. That makes seeds.first() safe here.
    val note =
      if (reachable.assets.size < visible.assets.size) {
        "Showing ${reachable.assets.size} of ${visible.assets.size} assets: " +
          "${request.direction.id} within $depth steps of " +
          "${visible.findAsset(seeds.first())?.name}."
      } else {
        null
      }
    return LineageView(
      assets = reachable.assets,
      edges = reachable.edges,
      focus = focusId,
      totalAssets = visible.assets.size,
      diagnostics = catalog.diagnostics,
      note = note,
    )
  }

  /** The lineage view rendered by the lineage renderer. */
  suspend fun lineageText(request: LineageRequest): String {
    val view = lineage(request)
    val graph = LineageGraph.build(view.assets, view.edges)
    val title = view.focus?.let { graph.findAsset(it)?.name }?.let { "Lineage of $it" } ?: "Lineage"
    // When there is no note and no diagnostics, this is null rather than an empty string.
    val diagnosticsText =
      (listOfNotNull(view.note) + view.diagnostics.map { it.message })
        .joinToString(" ")
        .ifEmpty { null }
    return lineageRenderer.mapKey(
      LineageInput(
        graph = graph,
        focus = view.focus,
        title = title,
        note = diagnosticsText,
      ),
    )
  }

  /** The impact of changing the given assets. */
  suspend fun impact(request: ImpactRequest): Impact {
    val graph = loadCatalog().graph
    val focus =
      buildList {
        // Unresolved entries add nothing and raise no error, unlike lineage. An asset named twice
        // appears twice in focus.
        request.changed.forEach { addAll(resolveFocus(graph, it)) }
      }
    return LineageAnalyzer.impactOf(graph, focus)
  }

  /** The relations the binding's connector lists. */
  suspend fun relations(binding: Binding): List<RelationRef> =
    connectors.findBrowsableConnector(binding.connector).listRelations(binding)

  /** A relation's schema from the binding's connector. */
  suspend fun describe(request: DescribeRequest): RelationSchema =
    connectors.findBrowsableConnector(request.binding.connector).getRelationSchema(request.binding, request.relation)

  /**
   * Stage one: validate the query against the live schema and translate it, or
   * refuse with the whole list. Returns the prepared read; its digest is what a
   * later run must name.
   */
  suspend fun prepareRead(request: ReadRequest): PreparedRead {
    val connector = connectors.findReadableConnector(request.binding.connector)
    val schema = connector.getRelationSchema(request.binding, request.query.relation)
    val findings = QueryValidator.validate(request.query, schema)
    if (findings.isNotEmpty()) {
      throw RequestException(status = 422, errorCode = "DATA_REQUEST", detail = findings.joinToString(" "))
    }
    return connector.prepareAggregate(request.binding, request.query, schema)
  }

  /**
   * Stage two: run only what was reviewed. The digest must still match a fresh
   * preparation; a changed source or query is refused rather than executed.
   */
  suspend fun runRead(request: ReadRequest): ResultTable {
    // A read without a digest is rejected with 400 before any connector is contacted.
    val reviewed =
      request.digest
        ?: throw RequestException(
          400,
          "DATA_REQUEST",
          "Prepare the read and review it first; Run names the digest of what was reviewed.",
        )
    // This repeats the schema validation, so a query that has become invalid since review fails
    // with 422 before the digests are compared.
    val prepared = prepareRead(request)
    // The fresh preparation re-reads the live schema, so a changed query, source fields or file
    // yields a different digest. Any mismatch is refused with 409 and nothing executes.
    if (prepared.digest != reviewed) {
      throw RequestException(
        409,
        "DATA_STALE",
        "The read changed since it was reviewed (its query, its source's fields or " +
          "its file). Review it again, then run.",
      )
    }
    val connector = connectors.findReadableConnector(request.binding.connector)
    val budget = clampBudget(request.budget)
    return connector.executeRead(request.binding, prepared, budget)
  }

  /** Checks a chart spec against its table. */
  fun checkChart(request: ChartRequest): ChartCheck = ChartValidator.check(request.spec, request.table)

  /** Renders a chart with the chart renderer. */
  fun renderChart(request: ChartRequest): String =
    chartRenderer.mapKey(
      ChartInput(
        spec = request.spec,
        table = request.table,
      ),
    )

  /** Runs the read, then renders the chart from its result. */
  suspend fun visualize(request: VisualizeRequest): String {
    // Visualizing goes through runRead, so the same digest review rules apply.
    val table = runRead(request.read)
    return renderChart(ChartRequest(spec = request.spec, table = table))
  }

  /** The folder's path plus each recognizer file with its size and modified time. */
  private fun Path.fileSignatures(): List<String> =
    buildList {
      add(this@fileSignatures.toString())
      connectors.getRecognizers().forEach { recognizer ->
        recognizer.findFiles(this@fileSignatures).forEach { p ->
          add("${recognizer.connectorInfo.id}|$p|${Files.size(p)}|${Files.getLastModifiedTime(p).toMillis()}")
        }
      }
    }

  /**
   * Runs every recognizer over the folder. One that cannot read its files
   * reports it as a diagnostic instead of failing the whole catalog.
   */
  private fun Path.catalog(): Catalog {
    // A recognizer returning null is dropped. Only RuntimeException becomes a fatal diagnostic;
    // other throwables fail the whole load.
    val recognitions =
      connectors.getRecognizers().mapNotNull { recognizer ->
        try {
          recognizer.recognize(this)
        } catch (e: RuntimeException) {
          Recognition(
            connector = recognizer.connectorInfo.id,
            assets = emptyList(),
            edges = emptyList(),
            diagnostics =
              listOf(
                Diagnostic(message = "${recognizer.connectorInfo.name} could not be read.", fatal = true),
              ),
          )
        }
      }
    return Catalog(
      graph =
        LineageGraph.build(
          assets = recognitions.flatMap { it.assets },
          edges = recognitions.flatMap { it.edges },
        ),
      diagnostics = recognitions.flatMap { it.diagnostics },
      recognizers = recognitions.map { it.connector },
    )
  }

  /**
   * Resolves an id, a source path (with or without a leading "./") or a
   * case-insensitive name to asset ids.
   */
  private fun resolveFocus(
    graph: LineageGraph,
    focus: String,
  ): List<String> {
    // Matching is tried in order: exact id, then source path, then name. A path match returns
    // every asset declared in that file.
    graph.findAsset(focus)?.let { return listOf(it.id) }
    val path = focus.removePrefix("./")
    graph.assets
      .filter { it.source?.path == path }
      .takeIf { it.isNotEmpty() }
      ?.let { return it.map { asset -> asset.id } }
    return graph.assets.filter { it.name.equals(focus, ignoreCase = true) }.map { it.id }
  }

  /** The asset with the most edges; ties go to the lower id. */
  private fun mostConnectedAssetId(graph: LineageGraph): String =
    graph.assets
      .maxWith(
        compareBy<Asset> { graph.incoming(it.id).size + graph.outgoing(it.id).size }
          .thenByDescending { it.id },
      )
      .id

  /** Clamps a budget to the allowed rows, seconds and scanned records. */
  private fun clampBudget(budget: ReadBudget): ReadBudget =
    ReadBudget(
      maxRows = budget.maxRows.coerceIn(1, 50_000),
      timeoutSeconds = budget.timeoutSeconds.coerceIn(1, 300),
      maxScanRecords = budget.maxScanRecords.coerceIn(1L, 50_000_000L),
    )

  companion object {
    // This holds at most 8 catalogs, each kept for one hour, within 64 MiB of total weight
    // (67,108,864).
    private val CATALOG_POLICY =
      MemoryPolicy(
        maxEntries = 8L,
        ttl = Duration.ofHours(1),
        maxWeight = 64L * 1024 * 1024,
      )
  }
}
