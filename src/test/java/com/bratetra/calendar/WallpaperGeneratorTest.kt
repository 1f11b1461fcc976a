/*
 * Robolectric tests check WallpaperGenerator's dot grid and its year arithmetic. checkGrid renders
 * a bitmap at a given size, counts dots along the first row and first column, then samples the
 * centres of day 1, today and the last day from a given origin and spacing. Any change to the
 * layout constants must be matched here. The year tests pass fixed GregorianCalendar dates so they
 * hold on any run date, while the grid colours follow the real date.
 */
package com.bratetra.calendar

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class WallpaperGeneratorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Any pixel not exactly this colour counts as part of a dot.
     */
    private val background = 0xFF1C1C1C.toInt()

    /** Counts the separate dots that a straight line through the bitmap crosses. */
    private fun dotsAlong(bitmap: Bitmap, length: Int, pixel: (Int) -> Int) =
        (0 until length).count { pixel(it) != background && (it == 0 || pixel(it - 1) == background) }

    /** Checks the grid's size and the colour of day 1, today and the last day, cells filled row by row. */
    private fun checkGrid(width: Int, height: Int, columns: Int, rows: Int, x0: Float, y0: Float, spacing: Float) {
        val bitmap = WallpaperGenerator.generate(context, width, height)
        assertEquals(columns, dotsAlong(bitmap, width) { bitmap.getPixel(it, y0.toInt()) })
        assertEquals(rows, dotsAlong(bitmap, height) { bitmap.getPixel(x0.toInt(), it) })

        val progress = WallpaperGenerator.getYearProgress()
        val today = progress.dayOfYear
        for (day in listOf(1, today, progress.totalDays)) {
            val expected = when {
                // Past days are white, today is 0xFFFF5533 and future days are grey.
                day < today -> 0xFFFFFFFF.toInt()
                day == today -> 0xFFFF5533.toInt()
                else -> 0xFF555555.toInt()
            }
            // Portrait day 20: 19 % 15 = 4 and 19 / 15 = 1, so the sample is at (134 + 4·58, 480 +
            // 58) = (366, 538).
            val x = x0 + (day - 1) % columns * spacing
            val y = y0 + (day - 1) / columns * spacing
            assertEquals("day $day", expected, bitmap.getPixel(x.toInt(), y.toInt()))
        }
    }

    @Test
    fun gridRuns15By25InPortraitAnd25By15InLandscape() {
        // First dot centres and spacing as worked out in the generator's comments.
        checkGrid(1080, 2400, 15, 25, 134f, 480f, 58f)
        // The fractional centres are truncated by toInt, so 570.5 is sampled at pixel 570.
        checkGrid(2400, 1080, 25, 15, 570.5f, 122.6f, 52.457f)
    }

    @Test
    fun sizeOverrideNeedsBothWidthAndHeight() {
        val metrics = context.resources.displayMetrics
        // A width given without a height is ignored, and the display size is used.
        val partial = WallpaperGenerator.generate(context, 300, null)
        assertEquals(metrics.widthPixels to metrics.heightPixels, partial.width to partial.height)
        val full = WallpaperGenerator.generate(context, 300, 500)
        assertEquals(300 to 500, full.width to full.height)
    }

    @Test
    fun yearProgressFollowsLeapRuleAndCountsTodayAsNeither() {
        // Month 5 is June because the months count from zero; 1900 is a century not divisible by
        // 400, so it is not a leap year, while 2000 is.
        val totals = listOf(2024, 2000, 1900, 2023).map { WallpaperGenerator.getYearProgress(GregorianCalendar(it, 5, 1)).totalDays }
        assertEquals(listOf(366, 366, 365, 365), totals)

        val day60 = WallpaperGenerator.getYearProgress(GregorianCalendar(2024, Calendar.FEBRUARY, 29))
        // 29 February 2024 is day 60: 366 − 60 = 306 remain, 59 have passed, and 5900 / 366 floors
        // to 16.
        assertEquals(listOf(60, 306, 59, 16), listOf(day60.dayOfYear, day60.daysRemaining, day60.daysPassed, day60.percentage))

        val lastDay = WallpaperGenerator.getYearProgress(GregorianCalendar(2023, Calendar.DECEMBER, 31))
        // 31 December 2023 is day 365: none remain, and 36400 / 365 floors to 99, so the
        // percentage never reaches 100.
        assertEquals(0 to 99, lastDay.daysRemaining to lastDay.percentage)
    }
}
