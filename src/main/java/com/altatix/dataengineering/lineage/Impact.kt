package com.altatix.dataengineering.lineage

/** The downstream impact of the [changed] assets: [direct] and [indirect] dependents, [unresolved] ends and [cycles]. */
data class Impact(
    val changed: List<String>,
    val direct: List<ImpactedAsset>,
    val indirect: List<ImpactedAsset>,
    val unresolved: List<String>,
    val cycles: List<List<String>>,
)
