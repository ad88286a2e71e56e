package app.aggregate

import com.altatix.dataengineering.asset.AssetKind

/**
 * Color assignment as `var(--de-*)` CSS variable references; this file never
 * defines a concrete color value.
 */
internal object ColorPalette {
    /** The palette in assignment order. */
    private val variables: List<String> = listOf(
        "--de-blue",
        "--de-green",
        "--de-orange",
        "--de-purple",
        "--de-pink",
        "--de-yellow",
        "--de-red",
    )

    /** The CSS variable for the identity at [index]; wraps around the palette. */
    fun cssVar(index: Int): String = "var(${variables[index % variables.size]})"

    /** Whether [index] has rotated past the distinct colors, so [cssVar]
     * repeats one. */
    fun isBeyondPalette(index: Int): Boolean = index >= variables.size

    /** Fixed color for each asset kind. */
    fun colorFor(kind: AssetKind): String = when (kind) {
        // This `when` has no else branch, so adding an AssetKind fails compilation until the new
        // kind is mapped here.
        AssetKind.SOURCE,
        AssetKind.SEED,
        AssetKind.FILE,
        -> "var(--de-green)"

        AssetKind.MODEL,
        AssetKind.TABLE,
        AssetKind.VIEW,
        -> "var(--de-blue)"

        AssetKind.SNAPSHOT,
        AssetKind.TOPIC,
        -> "var(--de-purple)"

        AssetKind.EXPOSURE,
        AssetKind.JOB,
        -> "var(--de-orange)"

        AssetKind.METRIC -> "var(--de-pink)"
        // --de-muted is not in the rotation used by cssVar, so tests never share a rotated
        // identity color.
        AssetKind.TEST -> "var(--de-muted)"
        AssetKind.UNRESOLVED -> "var(--de-red)"
    }
}
