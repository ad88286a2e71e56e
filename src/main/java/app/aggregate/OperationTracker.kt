package app.aggregate

import com.altatix.notification.Work
import java.util.logging.Logger

/** Follows long operations: each [begin] gives a [Span] that ends completed, cancelled or failed. */
fun interface OperationTracker {
    fun begin(work: Work): Span

    interface Span {
        fun complete(summary: String)

        fun cancel()

        fun fail(classification: String)
    }

    companion object {
        private val logger = Logger.getLogger(OperationTracker::class.java.name)

        /** Writes each operation's start and end, with its outcome and duration, to the log. */
        fun defaultTracker(): OperationTracker = OperationTracker { work ->
            val started = System.nanoTime()
            logger.info("${work.kind} started: ${work.title} (${work.folder})")
            object : Span {
                private fun end(outcome: String) =
                    logger.info("${work.kind} $outcome after ${(System.nanoTime() - started) / 1_000_000} ms: ${work.title}")

                override fun complete(summary: String) = end(if (summary.isEmpty()) "completed" else "completed ($summary)")

                override fun cancel() = end("cancelled")

                override fun fail(classification: String) = end("failed ($classification)")
            }
        }
    }
}
