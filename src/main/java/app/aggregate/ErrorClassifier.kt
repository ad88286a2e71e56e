package app.aggregate

import java.io.IOException
import java.io.UncheckedIOException
import tools.jackson.core.JacksonException

/** The class of a failure, as an operation's span records it. */
object ErrorClassifier {
    fun classify(error: Throwable): String = when (error) {
        is RequestException -> error.errorCode
        is IOException, is UncheckedIOException -> "IO"
        is JacksonException -> "FORMAT"
        else -> "INTERNAL"
    }
}
