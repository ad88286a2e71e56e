package app.aggregate

import com.altatix.client.Json

/**
 * PageTemplate -- the HTML scaffolding shared by the standalone pages: HTML
 * escaping, JSON embedding, the document shell (head, inline style block, a
 * script block), and the shared palette+base CSS.
 */
internal object PageTemplate {
    /** Palette + base stylesheet, loaded from bundled classpath resources. */
    val styles: String by lazy { loadStyles() }

    /** Escape the five characters that have meaning in HTML element content and
     * in double-quoted attribute values. */
    fun escapeHtml(value: String): String {
        val out = StringBuilder(value.length)
        for (ch in value) {
            when (ch) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /** Serialize [value] as JSON safe to embed in a `<script>` block; `<` is
     * emitted as `\u003c` so content can never close the tag. */
    fun toSafeJson(value: Any?): String {
        return Json.mapper.writeValueAsString(value).replace("<", "\\u003c")
    }

    /** Assemble a complete standalone HTML5 document. */
    fun document(title: String, body: String, extraCss: String, script: String): String {
        val out = StringBuilder()
        out.append("<!doctype html><html lang=\"en\"><head>")
        out.append("<meta charset=\"utf-8\">")
        // This policy blocks every network fetch and allows only inline script, inline style and
        // data: images, so pages must inline all styles, scripts and data.
        out.append("<meta http-equiv=\"Content-Security-Policy\" content=\"")
        out.append("default-src 'none'; script-src 'unsafe-inline'; ")
        out.append("style-src 'unsafe-inline'; img-src data:\">")
        out.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        out.append("<title>").append(escapeHtml(title)).append("</title>")
        // Shared styles come first so that page CSS in extraCss overrides them at equal
        // specificity. Both are inserted without escaping.
        out.append("<style>").append(styles).append(extraCss).append("</style></head><body>")
        out.append(body)
        // An empty script leaves out the `<script>` element entirely.
        if (script.isNotEmpty()) {
            out.append("<script>").append(script).append("</script>")
        }
        out.append("</body></html>")
        return out.toString()
    }

    /**
     * Read a bundled classpath resource (under `dataengineering/`) as UTF-8 text.
     */
    fun readResource(name: String): String {
        // The leading slash resolves from the classpath root, not from this class's package. A
        // missing resource throws IllegalStateException.
        val resource = PageTemplate::class.java.getResource("/dataengineering/$name")
            ?: error("dataengineering/$name is missing.")
        return resource.readBytes().toString(Charsets.UTF_8)
    }

    private fun loadStyles(): String {
        val palette = readResource("palette.css")
        val base = readResource("base.css")
        return palette + base
    }
}
