/*
 * Turns a data range into evenly spaced, round-valued axis ticks with labels. ticks widens a
 * near-empty range and rounds the range up with niceStep. It divides that by the tick count and
 * rounds the result to a step of 1, 2 or 5 times a power of ten. It then snaps both ends outward
 * to multiples of the step and emits one labelled tick per step. formatTick chooses decimals from
 * the step alone.
 */
package app.aggregate

import com.altatix.dataengineering.chart.Tick

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Nice axis ticks: a 1·2·5·10 step, the domain widened by floor/ceil to it,
 * each tick labelled with as many decimals as the step needs.
 */
internal object AxisTicks {
    fun ticks(lo: Double, hi: Double, count: Int = 5): List<Tick> {
        var min = lo
        var max = hi
        // A zero range would reach log10(0) in niceStep, which is not finite, so the range is
        // widened by one on each side.
        if (max - min < 1e-12) {
            min -= 1.0
            max += 1.0
        }
        val range = niceStep(max - min, round = false)
        // For lo 0, hi 97 and count 5, the range 97 rounds up to 100, and 100/5 = 20 rounds to
        // step 20. Start is 0 and end is ceil(4.85)·20 = 100, which gives six ticks from 0 to 100.
        val step = niceStep(range / count.coerceAtLeast(1), round = true)
        val start = floor(min / step) * step
        val end = ceil(max / step) * step
        val out = ArrayList<Tick>()
        var i = 0
        while (true) {
            val value = start + i * step
            // The tolerance keeps the last tick when rounding puts start + i·step just past end.
            if (value > end + step * 1e-9) break
            out += Tick(value, formatTick(value, step))
            i++
        }
        return out
    }

    /** The nice number ≥ (round=false) or ≈ (round=true) `value`. */
    fun niceStep(value: Double, round: Boolean): Double {
        val exponent = floor(log10(value))
        val fraction = value / 10.0.pow(exponent)
        val nice =
            if (round) {
                when {
                    fraction < 1.5 -> 1.0
                    fraction < 3.0 -> 2.0
                    fraction < 7.0 -> 5.0
                    else -> 10.0
                }
            } else {
                when {
                    fraction <= 1.0 -> 1.0
                    fraction <= 2.0 -> 2.0
                    fraction <= 5.0 -> 5.0
                    else -> 10.0
                }
            }
        return nice * 10.0.pow(exponent)
    }

    /** As many decimals as the step's magnitude needs, so adjacent ticks differ. */
    fun formatTick(value: Double, step: Double): String {
        if (abs(value) >= 1e15) return String.format(Locale.ROOT, "%.3g", value)
        // Step 20 gives 0 decimals, 0.5 gives 1 and 0.02 gives 2. The count is capped at 12.
        val decimals = (-floor(log10(step))).toInt().coerceIn(0, 12)
        val rounded = BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP)
        val shown = if (rounded.signum() == 0) rounded.abs() else rounded
        return String.format(Locale.ROOT, "%,.${decimals}f", shown)
    }
}
