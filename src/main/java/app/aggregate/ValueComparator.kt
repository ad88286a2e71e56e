package app.aggregate

import com.altatix.dataengineering.read.FieldType

// Compares two values by the field's type. Returns null when a number or time value
// cannot be parsed; other types compare as plain strings.
object ValueComparator {

    /**
     * TEXT and other types compare by character code, so "10" sorts before "9".
     */
    fun compareValues(left: String, right: String, type: FieldType): Int? = when (type) {
        FieldType.NUMBER -> {
            val l = left.toBigDecimalOrNull()
            val r = right.toBigDecimalOrNull()
            // BigDecimal.compareTo ignores scale, so "1.0" and "1" compare equal.
            if (l == null || r == null) null else l.compareTo(r)
        }
        FieldType.TIME -> {
            val l = TimeBuckets.parseDateTime(left)
            val r = TimeBuckets.parseDateTime(right)
            if (l == null || r == null) null else l.compareTo(r)
        }
        else -> left.compareTo(right)
    }
}
