package app.aggregate

import com.altatix.dataengineering.read.Aggregation
import com.altatix.dataengineering.read.FieldType
import com.altatix.dataengineering.read.Measure
import java.math.BigDecimal
import java.math.MathContext

/**
 * One measure of one group: fed row values, it yields their aggregate.
 *
 * Every aggregate except a distinct count, which remembers its values, runs in constant space.
 */
sealed interface Accumulator {
    /** Fold one row's value for this accumulator's field into the aggregate. */
    fun accept(value: String?)

    /** The aggregate as text, or `null` when there is none. */
    fun result(): String?

    /** Rows contributed nothing because their value could not be parsed. Always `0` for counts. */
    fun skipped(): Long = 0

    /** One accumulator per measure, chosen by the aggregation and the field's type. */
    companion object AccumulatorFactory {
        fun create(
            measure: Measure,
            fieldType: FieldType,
        ): Accumulator =
            when (measure.aggregation) {
                // With a field, COUNT counts only rows where that field holds a value.
                Aggregation.COUNT -> if (measure.field == null) CountAll() else CountNonEmpty()
                Aggregation.COUNT_DISTINCT -> CountDistinct()
                Aggregation.SUM -> Numeric(mean = false)
                Aggregation.AVG -> Numeric(mean = true)
                Aggregation.MIN -> Extreme(max = false, type = fieldType)
                Aggregation.MAX -> Extreme(max = true, type = fieldType)
            }
    }

    /** Every row of the group. */
    class CountAll : Accumulator {
        private var count = 0L

        override fun accept(value: String?) {
            count++
        }

        override fun result(): String = count.toString()
    }

    /** Rows whose measure field holds a value; an absent cell is not counted. */
    class CountNonEmpty : Accumulator {
        private var count = 0L

        override fun accept(value: String?) {
            // Null and empty are both an absent cell: not counted, and not skipped.
            if (value.isNullOrEmpty()) return
            count++
        }

        override fun result(): String = count.toString()
    }

    /** Distinct non-empty values: a set, as large as the group needs it to be. */
    class CountDistinct : Accumulator {
        private val values = HashSet<String>()

        override fun accept(value: String?) {
            if (value.isNullOrEmpty()) return
            values.add(value)
        }

        override fun result(): String = values.size.toString()
    }

    /** A running sum and a count: the average is computed in decimal, with no floating point. */
    class Numeric(private val mean: Boolean) : Accumulator {
        private var total = BigDecimal.ZERO
        private var count = 0L

        /** Rows with an unparseable value, left out of the aggregate. */
        private var skippedRows = 0L

        override fun skipped(): Long = skippedRows

        override fun accept(value: String?) {
            if (value.isNullOrEmpty()) return
            val number = value.toBigDecimalOrNull()
            // Text that is not a number is counted as skipped, unlike an empty cell.
            if (number == null) {
                skippedRows++
                return
            }
            total = total.add(number)
            count++
        }

        override fun result(): String? {
            // A group with no parsed numbers has no sum or average, rather than 0.
            if (count == 0L) return null
            return if (mean) {
                // 34 significant digits: 10 / 3 gives 3.333…, 6 / 3 gives "2". toPlainString keeps
                // 100 from printing as "1E+2".
                total.divide(BigDecimal(count), MathContext.DECIMAL128).stripTrailingZeros().toPlainString()
            } else {
                total.toPlainString()
            }
        }
    }

    /** The smallest or the largest value, compared as the field's type says. */
    class Extreme(private val max: Boolean, private val type: FieldType) : Accumulator {
        private var best: String? = null

        private var skippedRows = 0L

        override fun skipped(): Long = skippedRows

        override fun accept(value: String?) {
            if (value.isNullOrEmpty()) return
            // A value that cannot be compared even with itself does not parse as the field's type.
            if (ValueComparator.compareValues(value, value, type) == null) {
                skippedRows++
                return
            }
            val current = best
            // An incomparable pair counts as equal, so the current value stays.
            val cmp = if (current != null) ValueComparator.compareValues(value, current, type) ?: 0 else 0
            // Strict comparison: on a tie the earlier value is kept.
            if (current == null || (max && cmp > 0) || (!max && cmp < 0)) best = value
        }

        override fun result(): String? = best
    }
}
