/*
 * Finds dbt projects under a root directory and turns them into lineage recognitions. findProjects
 * walks the tree with ProjectFileVisitor, sorts the dbt_project.yml paths it collects and parses
 * each one into a DbtProject. findFiles and recognize both start from that list. The first keeps
 * only the project, manifest and catalog paths that exist as regular files; the second merges the
 * per-project results from DbtRecognizer into one Recognition.
 */
package app.aggregate

import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.connector.ConnectorInfo
import com.altatix.dataengineering.connector.Recognition
import com.altatix.dataengineering.dbt.DbtProject
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

class DbtConnector : FileRelationScanner {
    /**
     * The id of this info becomes the connector of the merged Recognition returned by recognize.
     */
    override val connectorInfo =
        ConnectorInfo(
            "dbt",
            "dbt project",
            "lineage",
            listOf("manifest.json", "catalog.json"),
        )

    override fun findFiles(root: Path): List<Path> =
        findProjects(root)
            .flatMap { listOf(it.file, it.manifest, it.catalog) }
            .filter(Files::isRegularFile)

    override fun recognize(root: Path): Recognition? {
        val projects = findProjects(root)
        // When no dbt_project.yml is found, the result is null rather than an empty Recognition.
        if (projects.isEmpty()) return null
        val recognitions = projects.map { DbtRecognizer.recognize(root, it) }
        return Recognition(
            connector = connectorInfo.id,
            assets = recognitions.flatMap { it.assets },
            edges = recognitions.flatMap { it.edges },
            diagnostics = recognitions.flatMap { it.diagnostics },
        )
    }

    fun findProjects(root: Path): List<DbtProject> {
        val projects = mutableListOf<Path>()
        Files.walkFileTree(
            root,
            emptySet(),
            5,
            ProjectFileVisitor(root, projects),
        )
        // Sorting gives a fixed project order, so the merged assets, edges and diagnostics come
        // out in the same order on every run.
        return projects.sorted().map { parseProject(it) }
    }

    private fun parseProject(projectFile: Path): DbtProject {
        val directory = projectFile.parent
        // Malformed YAML gives null, and the project still loads with default values instead of
        // failing the scan.
        val parsed: JsonNode? =
            try {
                yamlMapper.readTree(Files.readString(projectFile))
            } catch (_: JacksonException) {
                null
            }
        // Example: a missing or blank name in /repo/shop/dbt_project.yml gives the name "shop".
        val name = parsed?.get("name")?.asString()?.takeIf(String::isNotBlank) ?: directory.fileName.toString()
        // Blank or templated ("{{") target paths fall back to "target".
        val targetPath =
            parsed
                ?.get("target-path")
                ?.asString()
                ?.takeIf { it.isNotBlank() && !it.contains("{{") }
                ?: "target"
        // Example: target-path "../out" in /repo/shop normalizes to /repo/out.
        return DbtProject(
            directory = directory,
            name = name,
            target = directory.resolve(targetPath).normalize(),
        )
    }

    companion object {
        /**
         * Directories with these names are skipped at every level below the walk root.
         */
        val ignoredDirs =
            setOf(
                ".git",
                "node_modules",
                "target",
                "dbt_packages",
                "build",
                "dist",
                ".venv",
                "venv",
                "__pycache__",
                ".gradle",
                "logs",
            )
        private val yamlMapper = YAMLMapper.builder().build()

        fun noManifestDiagnostic(
            project: DbtProject,
            base: Path,
        ): Diagnostic =
            Diagnostic(
                message =
                    "dbt project ${project.name} has no ${base.relativize(project.manifest)} yet. " +
                        "Run `dbt parse` to write it; the app reads dbt's artifacts and never runs dbt.",
                evidenceRef = base.relativize(project.file).toString(),
                true,
            )
    }
}
