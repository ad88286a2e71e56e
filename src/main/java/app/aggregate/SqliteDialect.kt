package app.aggregate

import com.altatix.dataengineering.read.TimeBucket

class SqliteDialect : SqlDialect {
    override val id = "sqlite"

    // SQLite has no DATE_TRUNC; strftime and date() cover the calendar buckets.
    override fun truncateToBucket(expr: String, bucket: TimeBucket): String = when (bucket) {
        // Every bucket here is returned as ISO-formatted text, so sorting the strings also sorts
        // the buckets chronologically.
        TimeBucket.HOUR -> "strftime('%Y-%m-%d %H:00:00', $expr)"
        TimeBucket.DAY -> "date($expr)"
        // `weekday 1` snaps forward to Monday (ISO week start); the `-6 days`
        // step is load-bearing — it keeps a date that already falls ON a
        // Monday in that same week instead of pushing it to the next one.
        // MONTH/YEAR snap to the first day, matching every other dialect.
        TimeBucket.WEEK -> "date($expr, '-6 days', 'weekday 1')"
        // Keeping the year and month and fixing the day to 01 gives text like YYYY-MM-01.
        TimeBucket.MONTH -> "strftime('%Y-%m-01', $expr)"
        TimeBucket.YEAR -> "strftime('%Y-01-01', $expr)"
    }
}
