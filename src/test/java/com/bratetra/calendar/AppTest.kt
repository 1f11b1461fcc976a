/*
 * Robolectric tests drive MainActivity and MidnightAlarmReceiver end to end and read the results
 * back through shadows: the alarms pending in the shadow AlarmManager, the bitmap stored for each
 * flag in the shadow WallpaperManager, and the latest toast. Broadcasts go through the application
 * context, and the main looper is then idled so queued receiver work finishes before any
 * assertion. Tests that expect a redraw first sleep past the receiver's five-second throttle,
 * because that stamp may carry over from an earlier test in the same run.
 */
package com.bratetra.calendar

import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this service belongs to that test's fresh
     * Robolectric application and starts with no alarms.
     */
    private val alarmManager = context.getSystemService(AlarmManager::class.java)

    /**
     * Read afresh on every call, so counts reflect alarms set or cancelled since the last read.
     */
    private fun alarms() = shadowOf(alarmManager).scheduledAlarms
    /**
     * Null until a bitmap has been set for that flag; unhandledActionChangesNothing relies on
     * this.
     */
    private fun wallpaper(flag: Int): Bitmap? = shadowOf(WallpaperManager.getInstance(context)).getBitmap(flag)

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action))
        // Runs the work the send queued on the main looper, so wallpaper and alarm effects are in
        // place when this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The receiver's 5 s throttle stamp is static and read from the real clock.
    private fun waitOutThrottle() = Thread.sleep(5_100)

    @Test
    fun launchShowsPreviewAndStatusAndSchedulesMidnight() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val today = Calendar.getInstance()
        val total = today.getActualMaximum(Calendar.DAY_OF_YEAR)
        val day = today.get(Calendar.DAY_OF_YEAR)
        val status = activity.findViewById<TextView>(R.id.statusText).text.toString()
        // Day 60 of a 366-day year must read "306d left · 16% complete": 5900 / 366 floors to 16,
        // and today counts as not yet complete.
        assertTrue(status, status.contains("${total - day}d left · ${(day - 1) * 100 / total}% complete"))

        val preview = (activity.findViewById<ImageView>(R.id.previewImage).drawable as BitmapDrawable).bitmap
        // Passes if any pixel on the row at a fifth of the height differs from the 0xFF1C1C1C
        // background, so something was drawn there.
        assertTrue((0 until preview.width).any { x -> preview.getPixel(x, preview.height / 5) != 0xFF1C1C1C.toInt() })
        // Exactly one alarm means launch scheduled midnight once, without a duplicate.
        assertEquals(1, alarms().size)
    }

    @Test
    fun applyButtonSetsHomeAndLockWallpaper() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.applyButton).performClick()

        assertNotNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        // Identity, not equality: both flags must hold the very same Bitmap object.
        assertSame(wallpaper(WallpaperManager.FLAG_SYSTEM), wallpaper(WallpaperManager.FLAG_LOCK))
        assertEquals("✓ Lock & Home screen wallpaper set!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testButtonAddsAlarmInOneMinuteBesideMidnight() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val before = System.currentTimeMillis()
        activity.findViewById<Button>(R.id.testButton).performClick()
        val after = System.currentTimeMillis()

        assertEquals(2, alarms().size)
        // The one-minute alarm is taken as the earlier of the two, since the midnight alarm falls
        // on the next day.
        val test = alarms().minBy { it.triggerAtTime }
        assertEquals(AlarmManager.RTC_WAKEUP, test.type)
        // Because before and after bracket the click, the trigger must fall 60 000 ms after some
        // moment within it.
        assertTrue(test.triggerAtTime in before + 60_000..after + 60_000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⏰ Test alarm set for 1 minute!"))
    }

    @Test
    fun midnightAlarmSetsWallpaperAndSchedulesNextMidnight() {
        waitOutThrottle()
        MidnightAlarmReceiver.scheduleAlarm(context)
        // single() also asserts that scheduleAlarm left exactly one alarm to fire.
        shadowOf(alarmManager).fireAlarm(alarms().single())
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(wallpaper(WallpaperManager.FLAG_LOCK))
        val next = Calendar.getInstance().apply { timeInMillis = alarms().single().triggerAtTime }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR))
        // Maps each field constant through next.get, so the next alarm must be due at 00:00:05.
        assertEquals(listOf(0, 0, 5), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map(next::get))
    }

    @Test
    fun timezoneBroadcastReachesReceiverThroughManifest() {
        waitOutThrottle()
        // No activity is built, so only the manifest registration can deliver this implicit
        // broadcast.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED)

        assertNotNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        assertEquals(1, alarms().size)
    }

    @Test
    fun throttleSkipsRedrawWithinFiveSecondsButStillReschedules() {
        waitOutThrottle()
        broadcast(Intent.ACTION_TIME_CHANGED)
        val first = wallpaper(WallpaperManager.FLAG_SYSTEM)
        // Cancelling the first alarm lets the count below prove that the throttled broadcast still
        // rescheduled.
        alarmManager.cancel(alarms().single().operation)

        broadcast(Intent.ACTION_DATE_CHANGED)
        // The same object shows the stored wallpaper was not replaced within the five seconds.
        assertSame(first, wallpaper(WallpaperManager.FLAG_SYSTEM))
        assertEquals(1, alarms().size)

        waitOutThrottle()
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNotSame(first, wallpaper(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun unhandledActionChangesNothing() {
        // Calls onReceive directly, bypassing the manifest filter, so the receiver itself must
        // ignore this action.
        MidnightAlarmReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))

        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        assertEquals(0, alarms().size)
    }
}
