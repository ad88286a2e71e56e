package app.aggregate

import tools.jackson.dataformat.csv.CsvMapper
import tools.jackson.dataformat.csv.CsvSchema
import java.nio.file.Files
import java.nio.file.Path
import kotlin.sequences.asSequence

/**
 * A `CSV` source, read with Jackson's CSV reader: the first line is the header, and every row
 * becomes a map from column name to value.
 */
class CsvSource(override val id: String, override val extensions: Set<String>, private val separator: Char) : FileRowSource {
    /**
     * Built once per source; the header line supplies the map keys.
     */
    private val reader =
        CsvMapper
            .builder()
            .build()
            .readerFor(Map::class.java)
            .with(CsvSchema.emptySchema().withHeader().withColumnSeparator(separator))

    override fun <T> readRows(path: Path, function: (Sequence<Map<String, String?>>) -> T): T {
        // The file and the iterator close when this returns, so the sequence is only readable
        // inside function.
        return Files.newBufferedReader(path).use { input ->
            reader.readValues<Map<String, String>>(input).use { iterator -> function(iterator.asSequence()) }
        }
    }
}
