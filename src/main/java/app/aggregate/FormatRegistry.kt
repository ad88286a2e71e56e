/*
 * Looks up a row source by the file's extension, ignoring case, and lists every extension the
 * registered formats accept.
 */
package app.aggregate

import java.nio.file.Path

// Picks a file format by the path's extension.
class FormatRegistry(
    private val formats: List<FileRowSource> = listOf(
        CsvSource("csv", setOf("csv"), ','),
        CsvSource("tsv", setOf("tsv", "tab"), '\t'),
        NdjsonReader(),
    ),
) {
    fun formatFor(path: Path): FileRowSource? {
        // A path with no file name returns null; a name without a dot yields an empty extension.
        val extension = path.fileName?.toString()
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?: return null
        // If two formats claim an extension, the earlier one in the list wins.
        return formats.firstOrNull { extension in it.extensions }
    }

    fun allExtensions(): List<String> = formats.flatMap { it.extensions }.sorted()
}
