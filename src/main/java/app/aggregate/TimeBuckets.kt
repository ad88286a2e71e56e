package app.aggregate

import com.altatix.dataengineering.read.TimeBucket
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** Time bucketing, and the timestamp parsing it relies on. */
object TimeBuckets {
    /** ISO date and time separated by a space: `2024-01-15 10:30:00`. */
    private val dateTimeFormatter =
        DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .toFormatter()

    /**
     * A value parsed as a point in time: ISO local date-time, offset date-time (also with a
     * space in place of the `T`), date and time separated by a space, then a bare date.
     * `null` when the value is blank or none of these fits.
     */
    fun parseDateTime(raw: String?): LocalDateTime? {
        // A blank or whitespace-only value is treated like a missing one.
        val text = raw?.trim()?.ifEmpty { null } ?: return null
        // The first form that parses wins. An offset is dropped, not converted:
        // "2024-01-15T10:30+02:00" gives 10:30.
        return parseOrNull { LocalDateTime.parse(text) }
            ?: parseOrNull { OffsetDateTime.parse(text).toLocalDateTime() }
            ?: parseOrNull { OffsetDateTime.parse(text.replace(' ', 'T')).toLocalDateTime() }
            ?: parseOrNull { LocalDateTime.parse(text, dateTimeFormatter) }
            ?: parseOrNull { LocalDate.parse(text).atStartOfDay() }
    }

    /** The parsed value, or `null` when the text does not match the format. */
    private inline fun parseOrNull(parse: () -> LocalDateTime): LocalDateTime? =
        try {
            parse()
        } catch (e: DateTimeParseException) {
            null
        }

    /** The start of [bucket] containing [at]: 14:07 -> 14:00, a Wednesday -> its Monday. */
    fun truncate(
        at: LocalDateTime,
        bucket: TimeBucket,
    ): LocalDateTime {
        return when (bucket) {
            TimeBucket.HOUR -> at.truncatedTo(ChronoUnit.HOURS)
            TimeBucket.DAY -> at.truncatedTo(ChronoUnit.DAYS)
            // Weeks start on Monday: Sunday 2024-01-21 becomes Monday 2024-01-15.
            TimeBucket.WEEK -> at.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            TimeBucket.MONTH -> at.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
            TimeBucket.YEAR -> at.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1)
        }
    }

    /** How [bucket]ed instants are written in the result: hourly keeps its time, the rest stay dates. */
    fun bucketLabel(
        at: LocalDateTime,
        bucket: TimeBucket,
    ): String {
        return when (bucket) {
            // Whole hours print without seconds, e.g. "2024-01-15T14:00".
            TimeBucket.HOUR -> at.toString()
            else -> at.toLocalDate().toString()
        }
    }
}
