/*
 * Reads a data file as rows that map column names to nullable text.
 */
package app.aggregate

import java.nio.file.Path

interface FileRowSource {
    val id: String

    val extensions: Set<String>

    fun <T> readRows(path: Path, block: (Sequence<Map<String, String?>>) -> T): T
}
