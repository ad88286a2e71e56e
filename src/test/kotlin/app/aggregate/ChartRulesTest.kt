/*
 * Pins chart behaviour by example over tiny tables: ChartValidator.check turns a spec and a table
 * into problems and notes, PlotBuilder.plot turns them into sorted series or ordered categories,
 * AxisTicks and TimeTicks choose tick steps and labels, and the bar axis of ChartHtmlRenderer
 * thins its labels. Short helpers build the tables, so a row reads as space-separated cells such
 * as "1 2 a". Messages are matched word for word, so changing a message's wording fails these
 * tests.
 */
package app.aggregate

import com.altatix.dataengineering.chart.*
import com.altatix.dataengineering.chart.ChartKind.*
import com.altatix.dataengineering.chart.MissingPolicy.*
import com.altatix.dataengineering.read.*
import com.altatix.dataengineering.read.FieldType.*
import com.altatix.dataengineering.render.ChartInput
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

/** Chart checks, plots, axis and time ticks, and bar labels. */
class ChartRulesTest {
    /**
     * Each string is one row split on spaces, and a "-" cell becomes null, so "1 - a" has a
     * missing y.
     */
    private fun rs(vararg s: String) = s.map { it.split(' ').map { c -> c.takeIf { c != "-" } } }
    /**
     * The columns are x and y, plus a text series column s only when the first row has three
     * cells; rows[0] is read, so a table needs at least one row.
     */
    private fun tab(rows: List<List<String?>>, xt: FieldType = NUMBER, yt: FieldType = NUMBER) = ResultTable(
        listOfNotNull(ResultField("x", xt), ResultField("y", yt), ResultField("s", TEXT).takeIf { rows[0].size > 2 }),
        rows, Coverage.COMPLETE, "src", "q", 0, null,
    )
    /**
     * Version 1 is the one the validator draws; yl is the y encoding's second argument, which the
     * plot tests show as the series name.
     */
    private fun spec(k: ChartKind, x: String = "x", y: String = "y", s: String? = null, v: Int = 1, m: MissingPolicy = GAP, yl: String? = null) =
        ChartSpec(v, k, Encoding(x), Encoding(y, yl), s?.let { Encoding(it) }, missing = m)
    private fun errs(k: ChartKind, t: ResultTable, s: String? = null) = ChartValidator.check(spec(k, s = s), t).problems
    /**
     * Makes count rows with distinct x 0, 1, … and y "1", so only the row count can break a rule.
     */
    private fun n(count: Int) = (0 until count).map { listOf("$it", "1") }
    private val grain = ": the result is finer than the chart's grain. Aggregate it, or add the column that tells them apart as the series."

    @Test
    fun `unknown columns list the columns and TABLE skips type, size and grain rules`() {
        // With any other kind, 5001 identical text rows would break the type, size and grain
        // rules.
        val t = tab(List(5001) { listOf("a", "b") }, TEXT, TEXT)
        assertEquals(ChartCheck(emptyList(), emptyList()), ChartValidator.check(spec(TABLE), t))
        // Each unknown name is reported per role with the result's own columns; there is no s
        // column, since the rows have two cells.
        assertEquals(
            listOf("x \"q\"", "y \"w\"", "series \"e\"").map { "$it is not a column of the result (x, y)." },
            ChartValidator.check(spec(TABLE, "q", "w", "e"), t).problems,
        )
    }

    @Test
    fun `errors cover version, y type, ordered x, scatter x and row count, in order`() {
        // One spec that breaks five rules reports all five, in this order.
        assertEquals(
            listOf(
                "Chart spec version 2 is not one this app draws (it draws 1).",
                "series \"e\" is not a column of the result (x, y).",
                "y \"y\" is text; a line chart draws numbers.",
                "x \"x\" is text; a line needs an ordered x (time or number). Draw categories as bars.",
                "5001 rows is more points than a chart can show (5000); aggregate to a coarser grain.",
            ),
            ChartValidator.check(spec(LINE, s = "e", v = 2), tab(n(5001), TEXT, TEXT)).problems,
        )
        assertEquals(1, errs(AREA, tab(n(1), BOOLEAN)).size)
        assertEquals(listOf("A scatter pairs two numbers; x \"x\" is time."), errs(SCATTER, tab(n(1), TIME)))
        // Exactly 5000 rows passes, so the row limit is inclusive.
        assertEquals(emptyList(), errs(LINE, tab(n(1), TIME)) + errs(AREA, tab(n(5000))) + errs(BAR, tab(n(1), TEXT)) + errs(SCATTER, tab(n(1))))
    }

    @Test
    fun `more than 24 series is an error, a null series cell counting as one`() {
        val rows = (0 until 24).map { listOf("$it", "1", "s$it") }
        assertEquals(emptyList(), errs(BAR, tab(rows), "s"))
        // A row whose series cell is null adds a 25th series.
        assertEquals(
            listOf("25 series is more than a chart can tell apart (24); filter or group them first."),
            errs(BAR, tab(rows + rs("24 1 -")), "s"),
        )
    }

    @Test
    fun `two rows sharing x and series are an error except for scatter`() {
        val t = tab(rs("1 1", "2 1", "1 2"))
        assertEquals(listOf("Two rows share x = 1$grain"), errs(LINE, t))
        assertEquals(emptyList(), errs(SCATTER, t))
        // The same x in different series is allowed, because the series value is part of the key.
        assertEquals(emptyList(), errs(BAR, tab(rs("1 1 a", "1 1 b")), "s"))
        assertEquals(listOf("Two rows share x = 1, s = a$grain"), errs(BAR, tab(rs("1 1 a", "1 2 b", "1 3 a")), "s"))
    }

    @Test
    fun `missing y warns as gaps or zeros, integers past 2^53-1 as approximate`() {
        fun notes(m: MissingPolicy, vararg y: String?) =
            ChartValidator.check(spec(LINE, m = m), tab(y.mapIndexed { i, v -> listOf("$i", v) })).notes
        val big = "Some values are past 9,007,199,254,740,991: their points are placed approximately; the table and tooltips show them exactly."
        // The two nulls share one note, and 9007199254740992 (2^53) adds the precision note after
        // it.
        assertEquals(listOf("2 missing values are gaps.", big), notes(GAP, null, null, "9007199254740992"))
        assertEquals(listOf("2 missing values are drawn as zero."), notes(ZERO, null, null))
        assertEquals(listOf(big), notes(GAP, "-1E+20"))
        // 2^53-1 itself is exact, and a value with a fraction gets no note even though it is
        // larger.
        assertEquals(emptyList(), notes(GAP, "9007199254740991", "9007199254740993.5"))
    }

    @Test
    fun `plot places time as UTC seconds and numbers by value, skipping bad x, points sorted`() {
        // Date-only text is midnight UTC (1704153600 for 2024-01-02), and a time with seconds is
        // 30 s after 1704067200. Rows with a null or unparsable x are dropped, points are sorted
        // by x with the original text kept, and the series takes the yl label.
        assertEquals(
            listOf(PlotSeries("Sales", listOf(PlotPoint(1704067230.0, "2024-01-01T00:00:30", 7.0, "7"), PlotPoint(1704153600.0, "2024-01-02", 5.0, "5")))),
            PlotBuilder.plot(spec(LINE, yl = "Sales"), tab(rs("2024-01-02 5", "2024-01-01T00:00:30 7", "- 1", "nope 2"), TIME)).series,
        )
        val num = tab(rs("10 1", "2.5 -", "x1 3"))
        val ten = PlotPoint(10.0, "10", 1.0, "1")
        // Without a label, the series is named after the y column; GAP leaves the null y as null.
        assertEquals(listOf(PlotSeries("y", listOf(PlotPoint(2.5, "2.5", null, null), ten))), PlotBuilder.plot(spec(SCATTER), num).series)
        assertEquals(listOf(PlotSeries("y", listOf(PlotPoint(2.5, "2.5", 0.0, "0"), ten))), PlotBuilder.plot(spec(SCATTER, m = ZERO), num).series)
    }

    @Test
    fun `categories keep first-seen order, bars order them by descending total`() {
        val t = tab(rs("b 1", "a 5", "c x", "d 2", "b 1", "- 9"), TEXT)
        // A null x is dropped, not made a category, and a repeated b keeps its first position.
        assertEquals(listOf("b", "a", "c", "d"), PlotBuilder.plot(spec(LINE), t).categories)
        val bar = PlotBuilder.plot(spec(BAR), t)
        // The totals are a = 5, b = 1 + 1 = 2, d = 2 and c = 0 (its y is not numeric); b and d
        // tie, and b stays ahead as in first-seen order.
        assertEquals(listOf("a", "b", "d", "c"), bar.categories)
        // A point's x is its category's index in the bar order, and the two b rows stay as
        // separate points.
        assertEquals(listOf(0.0 to "a", 1.0 to "b", 1.0 to "b", 2.0 to "d", 3.0 to "c"), bar.series.single().points.map { it.x to it.xText })
    }

    @Test
    fun `series are named by the series column in first-row order, a null cell as (none)`() {
        // p first appears in row 1 and the null series in row 2, so p is the first series.
        val t = tab(rs("2 1 p", "1 2 -", "1 3 p"))
        val s = PlotBuilder.plot(spec(LINE, s = "s", yl = "Sales"), t).series
        assertEquals(listOf("p" to listOf(1.0, 2.0), "(none)" to listOf(1.0)), s.map { it.name to it.points.map { p -> p.x } })
    }

    @Test
    fun `axis ticks use a nice step, widen a zero-width domain and format by step`() {
        fun labels(lo: Double, hi: Double) = AxisTicks.ticks(lo, hi).map { it.label }
        assertEquals(listOf("0", "20", "40", "60", "80", "100"), labels(0.0, 87.0))
        // A zero-width domain at 5 is widened to 4..6, and its step of 0.5 gives one decimal.
        assertEquals(listOf("4.0", "4.5", "5.0", "5.5", "6.0"), labels(5.0, 5.0))
        assertEquals(listOf("0", "5,000", "10,000", "15,000"), labels(0.0, 12500.0))
        assertEquals(listOf("0", "1.00e+15", "2.00e+15", "3.00e+15", "4.00e+15"), labels(0.0, 4e15))
        // Without rounding, the step goes up to the next 1, 2, 5 or 10 times a power of ten: 1.5
        // to 2, 3 to 5, 6 to 10.
        assertEquals(listOf(10.0, 2.0, 5.0, 10.0), listOf(10.0, 1.5, 3.0, 6.0).map { AxisTicks.niceStep(it, false) })
        // With rounding, 0.14 goes to 0.1 and 2.9 goes down to 2, while 30 already goes to 50 and
        // 700 to 1000.
        assertEquals(listOf(0.1, 2.0, 50.0, 1000.0), listOf(0.14, 2.9, 30.0, 700.0).map { AxisTicks.niceStep(it, true) })
    }

    /**
     * Gives epoch seconds at UTC; a date gets T00:00 appended, and take(16) drops that suffix
     * again when the text already has a time.
     */
    private fun e(s: String) = LocalDateTime.parse((s + "T00:00").take(16)).toEpochSecond(ZoneOffset.UTC).toDouble()
    private fun tl(a: String, b: String, max: Int = 6, min: Double = 0.0) = TimeTicks.ticksBetween(e(a), e(b), max, min).map { it.label }

    @Test
    fun `time ticks take the finest step within maxTicks and minSeconds, aligned to the calendar`() {
        // Over 10 hours, hourly ticks would number 11, more than the six allowed; the step chosen
        // here is three hours, starting at midnight.
        assertEquals(listOf("Jan 1 00:00", "Jan 1 03:00", "Jan 1 06:00", "Jan 1 09:00"), tl("2024-01-01", "2024-01-01T10:00"))
        assertEquals(listOf("Jan 1 00:00", "Jan 1 06:00"), tl("2024-01-01", "2024-01-01T10:00", min = 4 * 3600.0))
        assertEquals(listOf("Mar 5 15:00", "Mar 5 18:00", "Mar 5 21:00"), tl("2024-03-05T14:20", "2024-03-05T21:00"))
        // Weekly ticks fall on Mondays (January 8, 2024 is one), not on the start day.
        assertEquals(listOf("Jan 8", "Jan 15", "Jan 22", "Jan 29", "Feb 5"), tl("2024-01-03", "2024-02-10"))
        assertEquals(listOf("Jul 2024", "Oct 2024", "Jan 2025", "Apr 2025"), tl("2024-05-10", "2025-06-01"))
        // A minimum that no step meets still yields decade ticks, labelled by year.
        assertEquals(listOf("2010", "2020", "2030"), tl("2003-06-01", "2031-01-01", min = 1e12))
        val from = e("2024-01-01T10:30")
        // A 15-minute span gives a single tick at its own start, labelled to the minute.
        assertEquals(listOf(from to "Jan 1 10:30"), TimeTicks.ticksBetween(from, e("2024-01-01T10:45")).map { it.value to it.label })
    }

    @Test
    fun `bar x labels show every category up to 12 and every third of 30`() {
        fun shown(count: Int): List<String> {
            // y falls as the index rises, so the bars keep c0, c1, … in order and the label
            // thinning is easy to read.
            val t = tab((0 until count).map { listOf("c$it", "${100 - it}") }, TEXT)
            val html = ChartHtmlRenderer().mapKey(ChartInput(spec(BAR), t))
            return Regex("<text class=\"axis\" [^>]*>(c\\d+)</text>").findAll(html).map { it.groupValues[1] }.toList()
        }
        assertEquals((0 until 12).map { "c$it" }, shown(12))
        // With 30 bars, only every third label is drawn: c0, c3, …, c27.
        assertEquals((0 until 30 step 3).map { "c$it" }, shown(30))
    }
}
