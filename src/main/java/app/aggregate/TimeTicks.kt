package app.aggregate

import com.altatix.dataengineering.chart.Tick
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Builds calendar-aligned time ticks for a chart axis whose values are epoch
 * seconds (UTC). The tick spacing is taken from a fixed ladder of steps, from one
 * hour up to ten years, and each step carries the label pattern used for its ticks.
 */
internal object TimeTicks {
    /**
     * Ordered finest to coarsest, because the step choice takes the first entry that fits.
     */
    private val tickSteps: List<TickStep> = listOf(
        TickStep(ChronoUnit.HOURS, 1, "MMM d HH:mm"),
        TickStep(ChronoUnit.HOURS, 3, "MMM d HH:mm"),
        TickStep(ChronoUnit.HOURS, 6, "MMM d HH:mm"),
        TickStep(ChronoUnit.HOURS, 12, "MMM d HH:mm"),
        TickStep(ChronoUnit.DAYS, 1, "MMM d"),
        TickStep(ChronoUnit.DAYS, 2, "MMM d"),
        TickStep(ChronoUnit.WEEKS, 1, "MMM d"),
        TickStep(ChronoUnit.WEEKS, 2, "MMM d"),
        TickStep(ChronoUnit.MONTHS, 1, "MMM yyyy"),
        TickStep(ChronoUnit.MONTHS, 3, "MMM yyyy"),
        TickStep(ChronoUnit.YEARS, 1, "yyyy"),
        TickStep(ChronoUnit.YEARS, 5, "yyyy"),
        TickStep(ChronoUnit.YEARS, 10, "yyyy"),
    )

    /**
     * Fractional seconds in from and to are dropped, so ticks fall on whole seconds.
     */
    fun ticksBetween(from: Double, to: Double, maxTicks: Int = 6, minSeconds: Double = 0.0): List<Tick> {
        val start = toLocalDateTime(from)
        val end = toLocalDateTime(to)
        // The finest step that is at least `minSeconds` long and gives no more than
        // `maxTicks` ticks over the span; the coarsest step otherwise.
        val step = tickSteps
            .firstOrNull { it.unit.duration.seconds * it.step >= minSeconds && countSteps(start, end, it) <= maxTicks }
            ?: tickSteps.last()
        // With Locale.ROOT, month names do not depend on the JVM default locale.
        val formatter = DateTimeFormatter.ofPattern(step.pattern, Locale.ROOT)
        val ticks = mutableListOf<Tick>()
        // The aligned start can fall before start. Those earlier boundaries are stepped over but
        // never emitted.
        var current = alignToStep(start, step)
        while (!current.isAfter(end)) {
            if (!current.isBefore(start)) {
                // Converted back with UTC to match toLocalDateTime, so a tick's value is its exact
                // epoch second.
                ticks += Tick(current.toEpochSecond(ZoneOffset.UTC).toDouble(), current.format(formatter))
            }
            current = current.plus(step.step, step.unit)
        }
        // A span with no step boundary inside it still gets one label at its start.
        return ticks.ifEmpty { listOf(Tick(from, start.format(formatter))) }
    }

    private fun countSteps(start: LocalDateTime, end: LocalDateTime, step: TickStep): Long {
        // Whole units between the ends, divided by the step, plus one for the first tick. For
        // example, 10 hours at a 3-hour step gives 10 / 3 + 1 = 4.
        return step.unit.between(start, end) / step.step + 1
    }

    private fun alignToStep(time: LocalDateTime, step: TickStep): LocalDateTime {
        return when (step.unit) {
            ChronoUnit.HOURS -> {
                val truncated = time.truncatedTo(ChronoUnit.HOURS)
                // Rounds down to a multiple of the step within the day. For example, 14:20 at a
                // 6-hour step becomes 12:00.
                truncated.withHour(truncated.hour - (truncated.hour % step.step.toInt()))
            }
            ChronoUnit.DAYS -> time.truncatedTo(ChronoUnit.DAYS)
            ChronoUnit.WEEKS -> {
                val day = time.truncatedTo(ChronoUnit.DAYS)
                // Weeks start on Monday.
                day.minusDays((day.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
            }
            ChronoUnit.MONTHS -> {
                val start = time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
                // Months are grouped from January. For example, May at a 3-month step gives 5 - (4
                // % 3) = 4, which is April.
                start.withMonth(start.monthValue - ((start.monthValue - 1) % step.step.toInt()))
            }
            else -> {
                val start = time.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1)
                // floorMod rounds negative years down as well. For example, year 23 at a 5-year
                // step becomes 20.
                start.withYear(start.year - Math.floorMod(start.year, step.step.toInt()))
            }
        }
    }

    private fun toLocalDateTime(seconds: Double): LocalDateTime =
        LocalDateTime.ofEpochSecond(seconds.toLong(), 0, ZoneOffset.UTC)

    private class TickStep(
        val unit: ChronoUnit,
        val step: Long,
        val pattern: String,
    )
}
