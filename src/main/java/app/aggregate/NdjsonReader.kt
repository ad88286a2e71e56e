package app.aggregate

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.JsonNode

// Newline-delimited JSON (one object per line) and its alias JSONL. Lines that are not
// objects are skipped. Values are coerced to strings: numbers to their plain form, booleans
// to text, nested objects/arrays to their JSON text, JSON null to null.
class NdjsonReader : FileRowSource {

    override val id: String = "ndjson"
    override val extensions: Set<String> = setOf("ndjson", "jsonl")

    private val reader = Json.mapper
        .readerFor(JsonNode::class.java)
        .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)

    /**
     * The file and the value iterator close when block returns, so the sequence must be consumed
     * inside block.
     */
    override fun <T> readRows(path: Path, block: (Sequence<Map<String, String?>>) -> T): T =
        Files.newBufferedReader(path).use { bufferedReader ->
            reader.readValues<JsonNode>(bufferedReader).use { values ->
                block(values.asSequence().filter(::isObjectNode).map(::record))
            }
        }

    private fun isObjectNode(node: JsonNode): Boolean = node.isObject

    private fun record(node: JsonNode): Map<String, String?> =
        node.properties().associate { (key, value) -> key to stringValue(value) }

    private fun stringValue(node: JsonNode): String? = when {
        node.isNull -> null
        node.isString -> node.asString()
        // Integers of any length keep every digit.
        node.isIntegralNumber -> node.bigIntegerValue().toString()
        // toPlainString avoids exponent form, so 1E+3 becomes "1000".
        node.isNumber -> node.decimalValue().toPlainString()
        node.isBoolean -> node.asBoolean().toString()
        else -> node.toString()
    }
}
