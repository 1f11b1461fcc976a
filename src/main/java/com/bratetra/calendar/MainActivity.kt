/*
 * Builds a year-progress preview and status line once, when the activity is created, and lets the
 * user set a freshly generated bitmap as both home and lock wallpaper. The status text and bitmap
 * come from WallpaperGenerator, so the two agree. Each creation also schedules the midnight alarm;
 * because it always reuses the same request code and intent, that replaces any pending midnight
 * alarm rather than adding another. The test button uses a separate request code, so it never
 * cancels the midnight alarm.
 */
package com.bratetra.calendar

import android.app.WallpaperManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Main activity for the app.
 *
 * Shows a preview of the year progress wallpaper and allows the user
 * to apply it manually. Also schedules the midnight alarm for auto-updates.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after setContentView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var previewImage: ImageView
    private lateinit var statusText: TextView
    private lateinit var applyButton: Button
    private lateinit var testButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        previewImage = findViewById(R.id.previewImage)
        statusText = findViewById(R.id.statusText)
        applyButton = findViewById(R.id.applyButton)
        testButton = findViewById(R.id.testButton)

        // Generate and show preview
        generatePreview()

        applyButton.setOnClickListener {
            applyWallpaper()
        }

        testButton.setOnClickListener {
            MidnightAlarmReceiver.scheduleTestAlarm(this)
            Toast.makeText(this,
                "⏰ Test alarm set for 1 minute!\nLock your phone and wait...",
                Toast.LENGTH_LONG).show()
        }

        // Schedule the midnight alarm
        MidnightAlarmReceiver.scheduleAlarm(this)
    }

    /**
     * Called only from onCreate, so the preview does not change if the date rolls over while the
     * activity stays open.
     */
    private fun generatePreview() {
        val bitmap = WallpaperGenerator.generate(this)
        previewImage.setImageBitmap(bitmap)

        // The percentage is floored integer division, e.g. day 100 of 365 gives 99 × 100 / 365 =
        // 27.
        val progress = WallpaperGenerator.getYearProgress()
        statusText.text = "📅 ${progress.daysRemaining}d left · ${progress.percentage}% complete\n" +
                          "🔄 Auto-updates daily at midnight"
    }

    private fun applyWallpaper() {
        try {
            // Regenerated here instead of reusing the preview, so the applied image reflects the
            // current day and display size.
            val bitmap = WallpaperGenerator.generate(this)
            val wallpaperManager = WallpaperManager.getInstance(this)

            // Set for both Home and Lock screens
            wallpaperManager.setBitmap(
                bitmap,
                null,
                true,
                WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            )

            Toast.makeText(this, "✓ Lock & Home screen wallpaper set!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
