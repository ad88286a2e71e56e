/*
 * Turns a dbt project's manifest.json, plus catalog.json when present, into a Recognition of
 * assets, dependency edges and diagnostics. recognize reads the manifest first and returns early
 * with one diagnostic when it is missing or not valid JSON, while a bad catalog only adds a
 * diagnostic and is then ignored. Catalog columns are indexed by node key up front. Each resource
 * in the manifest groups is then classified, built into an Asset with merged columns, and linked
 * from each of its depends_on nodes. Asset ids and edge endpoints are the manifest keys prefixed
 * with "dbt:".
 */
package app.aggregate

import com.altatix.client.Json
import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.asset.Evidence
import com.altatix.dataengineering.asset.EvidenceKind
import com.altatix.dataengineering.asset.Field
import com.altatix.dataengineering.asset.SourceSpan
import com.altatix.dataengineering.connector.Recognition
import com.altatix.dataengineering.dbt.DbtProject
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

object DbtRecognizer {

    /**
     * This order sets the order of assets in the result; "nodes" is filtered by resource_type in
     * kindOf, so types other than model, seed, snapshot and test are dropped.
     */
    private val resourceGroups = listOf("nodes", "sources", "exposures", "metrics")

    fun recognize(root: Path, project: DbtProject): Recognition {
        if (!Files.isRegularFile(project.manifest)) {
            return Recognition(
                "dbt", emptyList(), emptyList(),
                listOf(DbtConnector.noManifestDiagnostic(project, root)),
            )
        }
        // The root-relative path is used in the diagnostic message and as the diagnostic's path.
        val manifestPath = root.relativize(project.manifest).toString()
        val manifest = readJson(project.manifest)
            ?: return Recognition(
                "dbt", emptyList(), emptyList(), listOf(
                Diagnostic("$manifestPath is not valid JSON. Run `dbt parse` again to rewrite it.", manifestPath, true),
            ),
            )
        val diagnostics = mutableListOf<Diagnostic>()
        val catalog = if (Files.isRegularFile(project.catalog)) {
            // On a parse failure the elvis branch records a diagnostic, and `.let { null }`
            // discards the Boolean from add, so catalog stays null and column types come only from
            // the manifest.
            readJson(project.catalog) ?: diagnostics.add(
                Diagnostic(
                    "catalog.json is not valid JSON; column types come from the manifest only.",
                    root.relativize(project.catalog).toString(),
                ),
            ).let { null }
        } else {
            null
        }

        val metadata = manifest["metadata"]
        // A version value ending in "/manifest/v12.json" becomes "v12", giving a sourceLine of
        // "manifest.json v12"; with no version the line is just "manifest.json".
        val schemaVersion = metadata?.get("dbt_schema_version")?.asString()?.substringAfterLast('/')?.removeSuffix(".json")
        val generatedAt = metadata?.get("generated_at")?.asString()
        val sourceLine = listOf("manifest.json", schemaVersion).filterNotNull().joinToString(" ")

        val columnsByNode = columnsByNode(catalog)
        val assets = mutableListOf<Asset>()
        val edges = mutableListOf<Edge>()
        for (group in resourceGroups) {
            val resources = manifest[group]?.properties() ?: continue
            for ((key, node) in resources) {
                // A null kind skips the resource entirely, so it yields neither an asset nor
                // edges.
                val kind = kindOf(group, node) ?: continue
                val columns = columnsByNode[key].orEmpty()
                val asset = buildAsset(root, project, key, node, kind, columns)
                assets += asset
                // The role labels every edge pointing into this asset: tests get TESTS, exposures
                // and metrics get CONSUMES, and models, seeds, snapshots and sources get DERIVES.
                val role = when (kind) {
                    AssetKind.TEST -> EdgeRole.TESTS
                    AssetKind.EXPOSURE, AssetKind.METRIC -> EdgeRole.CONSUMES
                    else -> EdgeRole.DERIVES
                }
                val evidence = Evidence(
                    EvidenceKind.ARTIFACT,
                    asset.source?.path,
                    artifact = sourceLine,
                    observedAt = generatedAt,
                )
                // Edges run from the dependency to this asset. A missing depends_on yields none. A
                // dependency key that matches no asset built here still produces an edge.
                for (dep in node["depends_on"]?.get("nodes")?.values().orEmpty()) {
                    edges += Edge("dbt:${dep.asString()}", asset.id, role, evidence)
                }
            }
        }
        return Recognition("dbt", assets, edges, diagnostics)
    }

    private fun kindOf(group: String, node: JsonNode): AssetKind? = when (group) {
        "sources" -> AssetKind.SOURCE
        "exposures" -> AssetKind.EXPOSURE
        "metrics" -> AssetKind.METRIC
        else -> when (node["resource_type"]?.asString()) {
            "model" -> AssetKind.MODEL
            "seed" -> AssetKind.SEED
            "snapshot" -> AssetKind.SNAPSHOT
            "test" -> AssetKind.TEST
            else -> null
        }
    }

    private fun buildAsset(
        root: Path,
        project: DbtProject,
        key: String,
        node: JsonNode,
        kind: AssetKind,
        catalogColumns: List<Field>,
    ): Asset {
        val packageName = node.text("package_name") ?: project.name
        // For sources, "raw" and "orders" give "raw.orders". If only one part is present, it is
        // used alone.
        val name = when (kind) {
            AssetKind.SOURCE -> listOfNotNull(node.text("source_name"), node.text("name")).joinToString(".")
            AssetKind.METRIC -> node.text("label") ?: node.text("name") ?: key
            else -> node.text("name") ?: key
        }
        // A column whose name is missing or blank falls back to its key in the columns object.
        val manifestColumns = node["columns"]?.properties()?.map { (columnKey, column) ->
            Field(
                name = column.text("name") ?: columnKey,
                type = column.text("data_type"),
                description = column.text("description"),
            )
        }.orEmpty()
        // Only non-blank values are stored, and tags are joined with ", ". The package entry
        // appears only for resources from a package other than the project.
        val metadata = buildMap {
            node["config"]?.text("materialized")?.let { put("materialized", it) }
            node["tags"]?.values()?.map { it.asString() }?.takeIf { it.isNotEmpty() }
                ?.let { put("tags", it.joinToString()) }
            node["owner"]?.text("name")?.let { put("owner", it) }
            node.text("type")?.let { put("type", it) }
            node.text("url")?.let { put("url", it) }
            node.text("column_name")?.let { put("column", it) }
            node["test_metadata"]?.text("name")?.let { put("test", it) }
            if (packageName != project.name) put("package", packageName)
        }
        return Asset(
            id = "dbt:$key",
            kind = kind,
            name = name,
            system = "dbt:$packageName",
            description = node.text("description"),
            source = node.text("original_file_path")?.let { SourceSpan(sourcePath(root, project, packageName, it)) },
            location = node.text("relation_name"),
            fields = mergeColumns(manifestColumns, catalogColumns),
            metadata = metadata,
            checksum = node.get("checksum")?.text("checksum"),
        )
    }

    /** Manifest paths are project-relative; dependency packages live under dbt_packages/<name>/. */
    private fun sourcePath(root: Path, project: DbtProject, packageName: String, file: String): String {
        // For example, package "utils" with file "models/x.sql" resolves to
        // directory/dbt_packages/utils/models/x.sql before being made root-relative.
        val base = if (packageName == project.name) project.directory else project.directory.resolve("dbt_packages").resolve(packageName)
        return root.relativize(base.resolve(file).normalize()).toString()
    }

    /** Manifest columns win; catalog fills gaps (types) and adds undocumented columns. */
    private fun mergeColumns(manifest: List<Field>, catalog: List<Field>): List<Field> {
        // Matching ignores case, so a manifest column "ID" picks up the type of catalog column
        // "id". Among case-insensitive duplicates in the catalog, the last one wins.
        val typeByName = catalog.associateBy { it.name.lowercase() }
        val merged = manifest.map { it.copy(type = it.type ?: typeByName[it.name.lowercase()]?.type) }
        val known = manifest.mapTo(mutableSetOf()) { it.name.lowercase() }
        // Manifest columns come first in manifest order, followed by catalog-only columns in
        // catalog index order.
        return merged + catalog.filter { it.name.lowercase() !in known }
    }

    private fun columnsByNode(catalog: JsonNode?): Map<String, List<Field>> {
        catalog ?: return emptyMap()
        // Catalog keys are the same as manifest keys. If a key appears under both groups,
        // associate keeps the entry from "sources".
        val resources = listOf("nodes", "sources").flatMap { catalog[it]?.properties().orEmpty().toList() }
        return resources.associate { (key, node) ->
            key to node["columns"]?.properties().orEmpty()
                .map { (columnKey, column) ->
                    Triple(column["index"]?.asInt() ?: Int.MAX_VALUE, column.text("name") ?: columnKey, column.text("type"))
                }
                .sortedBy { it.first }
                .map { (_, name, type) -> Field(name, type) }
        }
    }

    /**
     * Missing fields, JSON null and blank strings all read as null, so callers' elvis fallbacks
     * apply.
     */
    private fun JsonNode.text(field: String): String? = get(field)?.takeIf { !it.isNull }?.asString()?.takeIf { it.isNotBlank() }

    /**
     * Only Jackson parse errors become null; I/O errors from opening or reading the file are not
     * caught here.
     */
    private fun readJson(path: Path): JsonNode? = try {
        Files.newInputStream(path).use { Json.mapper.readTree(it) }
    } catch (e: JacksonException) {
        null
    }
}
