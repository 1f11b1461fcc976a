package com.bratetra.calendar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Calendar

/**
 * Generates a wallpaper bitmap showing the year progress as a 15×25 dot grid
 * adapted to any screen size and resolution.
 *
 * The grid is always sized with its *longer* axis (25 dots) along the
 * screen's longer axis for both portrait and landscape, so it fits nicely
 * on both orientations without distortion.
 *
 * The text block (days remaining · % complete) is anchored near the bottom
 * of the screen in both orientations.
 *
 * Color coding:
 * - White dots: days already passed
 * - Orange dot: today
 * - Grey dots: days remaining
 */
object WallpaperGenerator {

    // ── Colours ───────────────────────────────────────────────────────────────
    private const val COLOR_BACKGROUND     = 0xFF1C1C1C.toInt()
    private const val COLOR_DOT_COMPLETED  = 0xFFFFFFFF.toInt()
    private const val COLOR_DOT_REMAINING  = 0xFF555555.toInt()
    private const val COLOR_DOT_TODAY      = 0xFFFF5533.toInt()
    private const val COLOR_TEXT_ACCENT    = 0xFFFF5533.toInt()
    private const val COLOR_TEXT_SECONDARY = 0xFF555555.toInt()

    // ── Year maths ────────────────────────────────────────────────────────────

    /**
     * Calculate passing-year progress.
     * @param calendar Defaults to the current date/time.
     */
    fun getYearProgress(calendar: Calendar = Calendar.getInstance()): YearProgress {
        val year       = calendar.get(Calendar.YEAR)
        val dayOfYear  = calendar.get(Calendar.DAY_OF_YEAR)
        // Gregorian leap rule, for example 2000 and 2024 are leap years and 1900 is not.
        val isLeap     = (year % 400 == 0) || (year % 100 != 0 && year % 4 == 0)
        val totalDays  = if (isLeap) 366 else 365
        // Today counts as neither passed nor remaining. For example, day 60 of 366 gives 306
        // remaining, 59 passed, and 5900/366 = 16%. On 31 Dec of a 365-day year it gives 0
        // remaining and 36400/365 = 99%.
        val remaining  = totalDays - dayOfYear
        val passed     = dayOfYear - 1
        val percentage = (passed * 100) / totalDays

        return YearProgress(
            year         = year,
            totalDays    = totalDays,
            dayOfYear    = dayOfYear,
            daysPassed   = passed,
            daysRemaining = remaining,
            percentage   = percentage
        )
    }

    data class YearProgress(
        val year          : Int,
        val totalDays     : Int,
        val dayOfYear     : Int,   // 1-based
        val daysPassed    : Int,
        val daysRemaining : Int,
        val percentage    : Int    // 0..100
    )

    // ── Screen dimensions ─────────────────────────────────────────────────────

    /** Returns the actual screen pixel dimensions (width, height). */
    fun getTargetDimensions(context: Context): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics

        val screenW = metrics.widthPixels
        val screenH = metrics.heightPixels

        return screenW to screenH
    }

    // ── Main generation ───────────────────────────────────────────────────────

    /**
     * Generate the year-progress wallpaper bitmap.
     *
     * The grid has 25 dots along the screen's longer axis and 15 along the
     * shorter one:
     *
     *   Portrait  (screen H > W) : 15 columns × 25 rows
     *   Landscape (screen W > H) : 25 columns × 15 rows
     *
     * The text lives near the bottom of the screen, below the grid.
     *
     * @param width  Optional override for screen width
     * @param height Optional override for screen height
     */
    fun generate(context: Context, width: Int? = null, height: Int? = null): Bitmap {
        // The override applies only when both width and height are given; otherwise display
        // metrics are used.
        val (screenWidth, screenHeight) =
            if (width != null && height != null) width to height
            else getTargetDimensions(context)

        // --- Canvas ----------------------------------------------------------
        val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(COLOR_BACKGROUND)

        val progress    = getYearProgress()
        val isLandscape = screenWidth > screenHeight

        // ── Grid layout ───────────────────────────────────────────────────────
        //
        // The longer grid axis (25) follows the longer screen axis, the
        // shorter one (15) the shorter screen axis.
        //
        val columns = if (isLandscape) 25 else 15   // width axis
        // 15 × 25 = 375 cells, which is at least 366, so every day fits and the last 9 or 10 cells
        // stay empty.
        val rows    = if (isLandscape) 15 else 25   // height axis

        val gridWidthFraction  = 0.82f                              // % of screen width used
        val gridHeightFraction = if (isLandscape) 0.68f else 0.58f  // % of screen height used

        // Example for a 1080×2400 portrait screen: usable 885.6×1392, spacing min(885.6/14,
        // 1392/24) = 58. That gives diameter 39.44 and radius 19.72. Dividing by columns - 1 gives
        // the distance between dot centres.
        val usableW = screenWidth  * gridWidthFraction
        val usableH = screenHeight * gridHeightFraction

        val horizontalDotSpacing = usableW / (columns - 1)
        val verticalDotSpacing   = usableH / (rows - 1)

        // Use the smaller spacing so circles never overlap.
        val dotSpacing  = minOf(horizontalDotSpacing, verticalDotSpacing)
        // Diameter is 68% of spacing, leaving a 32% gap between neighbouring dots.
        val dotDiameter = dotSpacing * 0.68f
        val dotRadius   = dotDiameter / 2f

        // In the example, gridWidth = 14 × 58 + 39.44 = 851.44, so gridStartX = 114.28 + 19.72 =
        // 134, which is the first centre.
        val gridWidth  = (columns - 1) * dotSpacing + dotDiameter
        val gridHeight = (rows    - 1) * dotSpacing + dotDiameter

        // Centre horizontally; portrait starts at 20% of the height,
        // landscape is centred slightly above the middle.
        val gridStartX = (screenWidth  - gridWidth)  / 2f + dotRadius
        val gridStartY =
            if (isLandscape) (screenHeight - gridHeight) / 2f - screenHeight * 0.03f
            else             screenHeight * 0.20f

        // ── Draw dots ─────────────────────────────────────────────────────────
        val dotPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        // Dots fill row by row, left to right. dayNumber is 1-based so it compares directly with
        // DAY_OF_YEAR.
        var dayNumber = 1

        for (row in 0 until rows) {
            for (col in 0 until columns) {
                // This break leaves only the column loop; the check after it stops the remaining
                // rows.
                if (dayNumber > progress.totalDays) break

                val cx = gridStartX + col * dotSpacing
                val cy = gridStartY + row * dotSpacing

                // Days before today are completed, today is accented, and later days are
                // remaining.
                dotPaint.color = when {
                    dayNumber < progress.dayOfYear  -> COLOR_DOT_COMPLETED
                    dayNumber == progress.dayOfYear -> COLOR_DOT_TODAY
                    else                            -> COLOR_DOT_REMAINING
                }
                canvas.drawCircle(cx, cy, dotRadius, dotPaint)
                dayNumber++
            }
            if (dayNumber > progress.totalDays) break
        }

        // ── Text ──────────────────────────────────────────────────────────────
        // Anchored near the bottom of the screen, centred horizontally.

        // textY is the text baseline, 6% (portrait) or 8% (landscape) of the height above the
        // bottom edge.
        val textY    = screenHeight - screenHeight * (if(isLandscape) 0.08f else 0.06f)

        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = dotDiameter
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        val daysText    = "${progress.daysRemaining}d"
        val middleText  = " left · "
        val percentText = "${progress.percentage}%"

        // The three segments are measured with the same size and typeface and summed, so the
        // two-colour line can be centred as a whole. Colour does not affect the width.
        val accentW   = run { textPaint.color = COLOR_TEXT_ACCENT;    textPaint.measureText(daysText)  }
        val secondW   = run { textPaint.color = COLOR_TEXT_SECONDARY;  textPaint.measureText(middleText)}
        val pctW      = textPaint.measureText(percentText)  // secondary color, same pass
        val totalW    = accentW + secondW + pctW

        // Each segment starts where the previous one ended, so their widths must come from the
        // same paint settings used to draw them.
        var textX = (screenWidth - totalW) / 2f
        textPaint.color = COLOR_TEXT_ACCENT;   canvas.drawText(daysText,    textX, textY, textPaint)
        textX += accentW
        textPaint.color = COLOR_TEXT_SECONDARY; canvas.drawText(middleText,  textX, textY, textPaint)
        textX += secondW
        canvas.drawText(percentText, textX, textY, textPaint)  // already secondary color

        return bitmap
    }
}
