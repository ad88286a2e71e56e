package com.altatix.dataengineering.dbt

import java.nio.file.Path

/** A dbt project in [directory], with its artifacts under [target]. */
data class DbtProject(val directory: Path, val name: String, val target: Path) {
    val file: Path get() = directory.resolve("dbt_project.yml")
    val manifest: Path get() = target.resolve("manifest.json")
    val catalog: Path get() = target.resolve("catalog.json")
}
