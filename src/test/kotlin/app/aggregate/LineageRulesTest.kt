/*
 * Calls the dbt artifact recognizer and the lineage graph algorithms directly on small fixtures.
 * The dbt helper writes a project into its own folder under the JUnit temp directory and
 * recognizes that folder, so each test picks a distinct folder name. The g helper turns a
 * "from>to" spec into a graph but lists no asset for any id containing a colon. LineageGraph.build
 * then adds such an id as an UNRESOLVED placeholder, which the depth, impact and layout tests rely
 * on.
 */
package app.aggregate

import com.altatix.dataengineering.asset.Asset
import com.altatix.dataengineering.asset.AssetKind
import com.altatix.dataengineering.asset.AssetKind.*
import com.altatix.dataengineering.asset.Diagnostic
import com.altatix.dataengineering.asset.Edge
import com.altatix.dataengineering.asset.EdgeRole
import com.altatix.dataengineering.asset.EdgeRole.*
import com.altatix.dataengineering.asset.Evidence
import com.altatix.dataengineering.asset.EvidenceKind
import com.altatix.dataengineering.asset.Field
import com.altatix.dataengineering.lineage.Direction.*
import com.altatix.dataengineering.lineage.Impact
import com.altatix.dataengineering.lineage.ImpactedAsset
import com.altatix.dataengineering.lineage.Layout
import com.altatix.dataengineering.lineage.Placement
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** The dbt recognizer and the lineage graph algorithms, each called directly. */
class LineageRulesTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Writes each relative path with its text, creating parent folders first, then recognizes the
     * folder; null means no project file was found there.
     */
    private fun dbt(dir: String, vararg files: Pair<String, String>) = DbtConnector().recognize(
        tmp.resolve(dir).createDirectories().also { root ->
            files.forEach { (p, t) -> root.resolve(p).also { it.parent.createDirectories() }.writeText(t) }
        },
    )

    /**
     * The evidence path alone can tell otherwise equal edges apart, which shows which duplicate
     * build keeps.
     */
    private fun e(from: String, to: String, role: EdgeRole = DERIVES, path: String? = null) =
        Edge(from, to, role, Evidence(EvidenceKind.ARTIFACT, path))

    private fun a(id: String, kind: AssetKind = MODEL, name: String = id) = Asset(id, kind, name, "t")

    /**
     * For example "a>b c>ext:u" gives DERIVES edges a→b and c→ext:u, and assets a, b and c only.
     */
    private fun g(spec: String): LineageGraph {
        val edges = spec.split(" ").map { it.split(">").let { (f, t) -> e(f, t) } }
        return LineageGraph.build(edges.flatMap { listOf(it.from, it.to) }.filter { ':' !in it }.distinct().map { a(it) }, edges)
    }

    private val yml = "dbt_project.yml" to "name: shop\n"

    @Test
    fun `dbt kinds, names, edge roles and metadata, with unmapped resource types skipped`() {
        // The analysis node's resource type has no asset kind, so it yields neither an asset nor
        // an edge.
        val r = dbt("k", yml, "target/manifest.json" to """{"nodes":{
            "model.shop.m":{"resource_type":"model","name":"m","package_name":"shop","config":{"materialized":"table"},"tags":["a","b"],"depends_on":{"nodes":["source.shop.raw.o","seed.shop.s"]}},
            "seed.shop.s":{"resource_type":"seed","name":"s"},
            "snapshot.shop.p":{"resource_type":"snapshot","name":"p","depends_on":{"nodes":["model.shop.m"]}},
            "test.shop.t":{"resource_type":"test","name":"t","test_metadata":{"name":"not_null"},"depends_on":{"nodes":["model.shop.m"]}},
            "analysis.shop.x":{"resource_type":"analysis","name":"x","depends_on":{"nodes":["model.shop.m"]}}},
            "sources":{"source.shop.raw.o":{"source_name":"raw","name":"o"}},
            "exposures":{"exposure.shop.e":{"name":"e","owner":{"name":"Ann"},"type":"dashboard","depends_on":{"nodes":["model.shop.m"]}}},
            "metrics":{"metric.shop.r":{"name":"r","label":"Revenue","depends_on":{"nodes":["model.shop.m"]}}}}""")!!
        // Order follows nodes, sources, exposures, metrics; a source is named source_name.name and
        // a metric takes its label rather than its name.
        assertEquals(
            listOf("MODEL m", "SEED s", "SNAPSHOT p", "TEST t", "SOURCE raw.o", "EXPOSURE e", "METRIC Revenue"),
            r.assets.map { "${it.kind} ${it.name}" },
        )
        // Edges run from dependency to dependent, with the role set by the dependent: TESTS for a
        // test, CONSUMES for an exposure or metric, DERIVES otherwise.
        assertEquals(
            listOf(
                "source.shop.raw.o m DERIVES", "seed.shop.s m DERIVES", "model.shop.m p DERIVES",
                "model.shop.m t TESTS", "model.shop.m e CONSUMES", "model.shop.m r CONSUMES",
            ),
            r.edges.map { "${it.from.removePrefix("dbt:")} ${it.to.substringAfterLast('.')} ${it.role}" },
        )
        val meta = mapOf("m" to mapOf("materialized" to "table", "tags" to "a, b"), "t" to mapOf("test" to "not_null"),
            "e" to mapOf("owner" to "Ann", "type" to "dashboard"))
        // Keying both sides by name makes every asset absent from meta expect an empty map.
        assertEquals(r.assets.associate { it.name to (meta[it.name] ?: emptyMap()) }, r.assets.associate { it.name to it.metadata })
        assertEquals("dbt:model.shop.m" to "dbt:shop", r.assets[0].id to r.assets[0].system)
    }

    @Test
    fun `target-path, package source paths and manifest columns merged with catalog columns`() {
        val r = dbt("t", "proj/dbt_project.yml" to "name: shop\ntarget-path: out\n",
            "proj/out/manifest.json" to """{"nodes":{
            "model.shop.m":{"resource_type":"model","name":"m","package_name":"shop","original_file_path":"models/m.sql",
              "columns":{"id":{"name":"id"},"amount":{"name":"amount","data_type":"numeric"}}},
            "model.utils.u":{"resource_type":"model","name":"u","package_name":"utils","original_file_path":"models/u.sql"}}}""",
            "proj/out/catalog.json" to """{"nodes":{"model.shop.m":{"columns":{"AMOUNT":{"index":2,"name":"AMOUNT","type":"FLOAT"},
              "z":{"index":4,"name":"z","type":"TEXT"},"ID":{"index":1,"name":"ID","type":"INTEGER"},"y":{"index":3,"name":"y","type":"DATE"}}}}}""")!!
        val (m, u) = r.assets
        // Manifest columns keep their order, name and data_type. Catalog columns match them
        // ignoring case and only fill a missing type, so id gets INTEGER while amount stays
        // numeric. Catalog-only columns follow by index, y (3) before z (4).
        assertEquals(listOf(Field("id", "INTEGER"), Field("amount", "numeric"), Field("y", "DATE"), Field("z", "TEXT")), m.fields)
        assertEquals("proj/models/m.sql" to emptyMap(), m.source!!.path to m.metadata)
        // A model from another package resolves under dbt_packages/<package>/ and records that
        // package in both its system and its metadata.
        assertEquals(listOf("proj/dbt_packages/utils/models/u.sql", "dbt:utils", "utils"), listOf(u.source!!.path, u.system, u.metadata["package"]))
        assertEquals(emptyList(), r.diagnostics)
    }

    @Test
    fun `missing and invalid manifests are fatal, an invalid catalog is not, and no project file gives null`() {
        // The true flag marks the diagnostic fatal; it points at the project file.
        assertEquals(listOf(Diagnostic("dbt project shop has no target/manifest.json yet. Run `dbt parse` to write it; " +
            "the app reads dbt's artifacts and never runs dbt.", "dbt_project.yml", true)), dbt("a", yml)!!.diagnostics)
        val bad = dbt("b", yml, "target/manifest.json" to "{")!!
        assertEquals(listOf(Diagnostic("target/manifest.json is not valid JSON. Run `dbt parse` again to rewrite it.",
            "target/manifest.json", true)), bad.diagnostics)
        assertEquals(emptyList(), bad.assets)
        val c = dbt("c", yml, "target/manifest.json" to """{"nodes":{"seed.shop.s":{"resource_type":"seed","name":"s"}}}""",
            "target/catalog.json" to "{")!!
        assertEquals(listOf("dbt:seed.shop.s"), c.assets.map { it.id })
        assertEquals(listOf(Diagnostic("catalog.json is not valid JSON; column types come from the manifest only.",
            "target/catalog.json", false)), c.diagnostics)
        assertNull(dbt("d", "x.sql" to ""))
        // Project files found only under node_modules or dbt_packages are ignored, so this too
        // gives null.
        assertNull(dbt("e", "node_modules/p/dbt_project.yml" to "name: p\n", "dbt_packages/q/dbt_project.yml" to "name: q\n"))
    }

    @Test
    fun `build dedups assets and edges with first wins, adds placeholders, sorts, and withoutKinds drops incident edges`() {
        val graph = LineageGraph.build(
            listOf(a("b"), a("a", name = "first"), a("a", SEED, "second")),
            listOf(e("b", "db:sales.orders"), e("a", "b", path = "one"), e("a", "b", path = "two"), e("a", "b", TESTS), e("x.y", "a")),
        )
        // The first a wins and assets are sorted by id. Each unknown edge end becomes an
        // UNRESOLVED placeholder named after its last dotted segment, with the text before the
        // colon as system, so "x.y" has an empty system.
        assertEquals(listOf(a("a", name = "first"), a("b"), Asset("db:sales.orders", UNRESOLVED, "orders", "db"),
            Asset("x.y", UNRESOLVED, "y", "")), graph.assets)
        // The copy with path "two" is dropped as a duplicate, but a→b TESTS stays because its role
        // differs.
        val kept = listOf(e("a", "b", path = "one"), e("a", "b", TESTS))
        assertEquals(kept + listOf(e("b", "db:sales.orders"), e("x.y", "a")), graph.edges)
        // Dropping UNRESOLVED assets also drops each edge touching them.
        val pruned = graph.withoutKinds(setOf(UNRESOLVED))
        assertEquals(listOf("a", "b") to kept, pruned.assets.map { it.id } to pruned.edges)
    }

    @Test
    fun `depths are minimum hops per direction, capped, and stop past an unresolved asset`() {
        val graph = g("a>b b>c a>c c>d c>ext:u ext:u>e")
        // c is at 1 through a→c, not 2 through b; e is missing because the walk does not go past
        // the placeholder ext:u.
        assertEquals(mapOf("a" to 0, "b" to 1, "c" to 1, "d" to 2, "ext:u" to 2), LineageDepth.depths(graph, "a", DOWNSTREAM, 9))
        assertEquals(mapOf("d" to 0, "c" to 1, "a" to 2, "b" to 2), LineageDepth.depths(graph, "d", UPSTREAM, 9))
        // Starting on the placeholder still expands it; only arriving at one stops the walk.
        assertEquals(mapOf("ext:u" to 0, "e" to 1), LineageDepth.depths(graph, "ext:u", DOWNSTREAM, 9))
        assertEquals(mapOf("a" to 0, "b" to 1, "c" to 1), LineageDepth.depths(graph, "a", DOWNSTREAM, 1))
        assertEquals(mapOf("a" to 0), LineageDepth.depths(graph, "a", BOTH, 0))
        assertEquals(emptyMap(), LineageDepth.depths(graph, "nope", BOTH, 9))
        // BOTH follows edges backwards too, so z is one hop from x through z→x.
        assertEquals(mapOf("x" to 0, "y" to 1, "z" to 1), LineageDepth.depths(g("x>y y>z z>x"), "x", BOTH, 9))
    }

    @Test
    fun `impact splits direct from indirect with paths, stops at unresolved, walks an unresolved seed`() {
        val graph = g("a>b b>c c>b c>ext:u ext:u>f")
        val ab = e("a", "b")
        val bc = e("b", "c")
        // The unknown seed zzz is dropped and the repeated a kept once. b is direct, while c and
        // ext:u are indirect at 2 and 3, each with its edge path from the seed. f is absent since
        // the walk stops at ext:u, which is listed as unresolved, and the b, c cycle comes last.
        assertEquals(
            Impact(listOf("a"), listOf(ImpactedAsset("b", 1, listOf(ab))),
                listOf(ImpactedAsset("c", 2, listOf(ab, bc)), ImpactedAsset("ext:u", 3, listOf(ab, bc, e("c", "ext:u")))),
                listOf("ext:u"), listOf(listOf("b", "c"))),
            LineageAnalyzer.impactOf(graph, listOf("zzz", "a", "a")),
        )
        // Seeding with the placeholder itself walks on to f.
        assertEquals(
            Impact(listOf("ext:u"), listOf(ImpactedAsset("f", 1, listOf(e("ext:u", "f")))), emptyList(), emptyList(), emptyList()),
            LineageAnalyzer.impactOf(graph, listOf("ext:u")),
        )
    }

    @Test
    fun `cycles are sorted components of several nodes or self-loops, none for a dag`() {
        // The self-loop d is a cycle of one, and a→x and d→e close no cycle; members and cycles
        // are both sorted.
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d"), listOf("x", "y")),
            CycleFinder.findCycles(g("a>b b>c c>a a>x x>y y>x d>d d>e")))
        assertEquals(emptyList(), CycleFinder.findCycles(g("a>b b>c a>c")))
    }

    @Test
    fun `layout layers by longest path, places every asset of a cycle, and sizes the drawing`() {
        // Layers follow the longest path, so c sits in layer 2 through b. The expected values fit
        // x = 24 + 316 × layer and y = 24 + 76 × row, with single-node layers centred at 62. Width
        // is 656 + 220 + 24 = 900 and height 100 + 56 + 24 = 180.
        assertEquals(
            Layout(listOf(Placement("a", 0, 0, 24.0, 62.0), Placement("b", 1, 0, 340.0, 24.0),
                Placement("c", 2, 0, 656.0, 62.0), Placement("d", 1, 1, 340.0, 100.0)), 900.0, 180.0, 220.0, 56.0),
            LayoutEngine.buildLayout(g("a>b b>c a>c a>d")),
        )
        // The cycle does not stop layering: every asset gets a layer, and c lands one past b.
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 2), LayoutEngine.buildLayout(g("a>b b>a b>c")).placements.map { it.id to it.layer })
        assertEquals(Layout(emptyList(), 48.0, 48.0, 220.0, 56.0), LayoutEngine.buildLayout(LineageGraph.build(emptyList(), emptyList())))
    }
}
