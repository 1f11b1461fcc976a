package com.bratetra.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/**
 * Listens for midnight alarms and time/timezone changes to regenerate and set the wallpaper.
 *
 * When the device time or timezone changes manually, the system fires a broadcast.
 * This receiver catches it and immediately refreshes the wallpaper so the countdown
 * stays in sync — no need to wait for the next day.
 *
 * Handled events:
 *  - ACTION_TIME_CHANGED   : User manually changed the device clock
 *  - ACTION_TIMEZONE_CHANGED : User manually changed the timezone
 *  - ACTION_DATE_CHANGED   : Midnight rollover or manual date change
 *  - ACTION_BOOT_COMPLETED : Restore alarm and wallpaper after reboot
 */
class MidnightAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "LifeCalendar"

        // Minimum ms between allowed wallpaper updates (throttle rapid-fire broadcasts)
        private const val MIN_UPDATE_INTERVAL_MS = 5_000L
        /**
         * This sits in the companion, so every receiver instance in the process shares one
         * throttle window. Because it starts at 0, the first update after process start always
         * passes.
         */
        private var lastUpdateTime = 0L

        /**
         * Schedule the midnight alarm using exact alarm for immediate updates.
         */
        fun scheduleAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // This action string must match the one in onReceive. Reusing REQUEST_CODE with
            // FLAG_UPDATE_CURRENT means each reschedule replaces the pending midnight alarm rather
            // than adding another.
            val intent = Intent(context, MidnightAlarmReceiver::class.java).apply {
                action = "com.bratetra.calendar.UPDATE_WALLPAPER"
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Calculate next midnight using calendar arithmetic.
            // Setting HOUR_OF_DAY=0, MINUTE=0, SECOND=5 on a real calendar means
            // the alarm fires at that wall-clock time in the *current* timezone.
            val calendar = Calendar.getInstance().apply {
                // The day is added before the time fields are zeroed, and Calendar rolls the month
                // and year over. For example, 31 Dec 23:59 becomes 1 Jan 00:00:05 of the next
                // year.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 5) // 5s past midnight to ensure date flip
                set(Calendar.MILLISECOND, 0)
            }

            // This is a one-shot alarm that may fire during Doze, so onReceive must schedule the
            // next one each time it fires.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )

            Log.d(TAG, "Midnight alarm scheduled for: ${calendar.time}")
        }

        /**
         * The two codes keep the test and midnight PendingIntents distinct, so neither cancels the
         * other.
         */
        private const val REQUEST_CODE = 1001
        private const val TEST_REQUEST_CODE = 1002

        /**
         * Debug: Schedule test alarm for 1 minute from now
         */
        fun scheduleTestAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, MidnightAlarmReceiver::class.java).apply {
                action = "com.bratetra.calendar.UPDATE_WALLPAPER"
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                TEST_REQUEST_CODE,  // Different request code for test
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set alarm for exactly 1 minute from now
            val triggerTime = System.currentTimeMillis() + 60_000L

            // The trigger is wall-clock time (RTC_WAKEUP), 60 s after scheduling.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )

            Log.d(TAG, "Test alarm scheduled for 1 minute from now")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Alarm received: ${intent.action}")

        // Any other action is ignored and does not reschedule.
        when (intent.action) {
            "com.bratetra.calendar.UPDATE_WALLPAPER" -> {
                // Fired by the midnight AlarmManager alarm
                Log.d(TAG, "Local midnight update triggered, updating wallpaper")
                // updateWallpaper catches its own exceptions and may return early when throttled,
                // so the reschedule below always runs.
                updateWallpaper(context)
                // Reschedule for next midnight
                scheduleAlarm(context)
            }

            // One clock change can deliver several of these together. The 5 s throttle collapses
            // them into one redraw, while every one still reschedules.
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_DATE_CHANGED -> {
                // Fired on clock, timezone or date changes and after reboot.
                // Regenerate the wallpaper immediately so the day count updates
                // without waiting for the next scheduled midnight alarm.
                Log.d(TAG, "Time/timezone change detected (${intent.action}), refreshing wallpaper and rescheduling")
                updateWallpaper(context)
                // Re-anchor the next midnight alarm to the current timezone
                scheduleAlarm(context)
            }
        }
    }

    /**
     * Regenerates and applies the wallpaper.
     * Throttled to avoid hammering WallpaperManager from rapid system broadcasts.
     */
    private fun updateWallpaper(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) {
            Log.d(TAG, "Throttling update request; skipped")
            return
        }
        // The stamp is taken before generating, so a failed update also blocks retries for 5 s.
        // Skipped requests never move the window.
        lastUpdateTime = now

        try {
            val bitmap = WallpaperGenerator.generate(context)
            val wallpaperManager = WallpaperManager.getInstance(context)

            wallpaperManager.setBitmap(
                bitmap,
                null,
                true,
                WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
            )

            // Progress is recomputed here only for the log line.
            val progress = WallpaperGenerator.getYearProgress()
            Log.d(TAG, "Wallpaper updated: ${progress.daysRemaining}d left")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to update wallpaper: ${e.message}")
        }
    }
}
