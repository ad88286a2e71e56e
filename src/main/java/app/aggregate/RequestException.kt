package app.aggregate

/** A status, a stable error code and a detail message. */
class RequestException(
    val status: Int,
    val errorCode: String,
    val detail: String,
) : RuntimeException(detail) {
    /**
     * Overridden so message is always the non-null detail, never the nullable Throwable message.
     */
    override val message: String get() = detail

    companion object {
        fun missingFolderError() =
            RequestException(
                409,
                "DATA_REQUEST",
                "Open a folder first: lineage and local files are read from it.",
            )
    }
}
