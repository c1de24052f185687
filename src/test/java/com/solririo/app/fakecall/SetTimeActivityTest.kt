/*
 * Checks the screen that picks when a fake call comes. Each preset finishes with a trigger time in
 * milliseconds, that time formatted, and a label, and the choice stays selected on the next start.
 * The main screen then schedules an alarm and stores a history row for that time. A custom time in
 * the past is refused with a toast and leaves the screen open.
 */
package com.solririo.app.fakecall

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SetTimeActivityTest {
    /**
     * Same pattern as the date_set extra and the stored history date, so expected strings can be
     * built from a trigger time.
     */
    private val format = SimpleDateFormat("HH:mm:ss MM/dd/yyyy")

    @Test
    fun choosesWhenTheCallComes() {
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        val main = startMain()
        main.click(R.id.LtTime)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val screen = start<SetTimeActivity>(request)
        assertTrue(screen.findViewById<android.view.View>(R.id.btn_now).isSelected)

        screen.click(R.id.btn_ten_seconds)
        val result = shadowOf(screen).resultIntent
        val time = result.getLongExtra("date_set_m", 0)
        assertTrue(screen.isFinishing)
        assertEquals(3, shadowOf(screen).resultCode)
        // The trigger time is taken at the click, so by this check it lies 9 to 10 seconds ahead.
        assertTrue(time - System.currentTimeMillis() in 9000..10000)
        assertEquals(format.format(Date(time)), result.getStringExtra("date_set"))
        // Routes result code 3 and the result intent back, after which the main screen's time row
        // shows the preset's label.
        main.receiveFrom(request, screen)
        assertEquals("10 sec", main.findViewById<TextView>(R.id.tvTimeSet).text.toString())

        // The same request started again shows that the ten-second choice survives into a new
        // screen.
        val again = start<SetTimeActivity>(request)
        assertTrue(again.findViewById<android.view.View>(R.id.btn_ten_seconds).isSelected)
        assertFalse(again.findViewById<android.view.View>(R.id.btn_now).isSelected)

        main.type(R.id.tf_name, "Bob")
        main.type(R.id.tf_phone_numbers, "5550199")
        main.click(R.id.btCall)
        // The first call is scheduled at exactly the picked trigger time, and its history row
        // stores that time formatted.
        assertEquals(time, alarms().peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(format.format(Date(time)), CallHistoryDBOpenHelper(app).getCallHistory().single().date)

        main.type(R.id.tf_name, "Cid")
        main.type(R.id.tf_phone_numbers, "5550123")
        main.click(R.id.btCall)
        // Looked up by name because the history now holds two calls; alarmFor finds the alarm
        // whose request code equals this row's id.
        val cid = CallHistoryDBOpenHelper(app).getCallHistory().first { it.name == "Cid" }
        val alarm = alarmFor(cid.id)
        assertEquals(format.format(Date(alarm.triggerAtTime)), cid.date)
        main.click(R.id.LtTime)
        // A cancelled time screen with no data sets the main screen's label back to now.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("now", main.findViewById<TextView>(R.id.tvTimeSet).text.toString())
    }

    @Test
    fun eachPresetReturnsItsOffsetAndLabel() {
        val presets = listOf(
            Triple(R.id.btn_now, 3, "now"), Triple(R.id.btn_thirty_seconds, 30, "30 sec"),
            Triple(R.id.btn_one_minute, 60, "1 min"), Triple(R.id.btn_five_minutes, 300, "5 min"),
            Triple(R.id.btn_fifteen_min, 900, "15 min"), Triple(R.id.btn_thirty_min, 1800, "30 min"))
        // Each preset gets a fresh screen, and its offset must fall in the last second before the
        // preset: for 30 sec that is 29000 to 30000 ms, and now is checked as 3 seconds.
        for ((button, seconds, label) in presets) {
            val screen = start<SetTimeActivity>(android.content.Intent(app, SetTimeActivity::class.java))
            screen.click(button)
            val result = shadowOf(screen).resultIntent
            val offset = result.getLongExtra("date_set_m", 0) - System.currentTimeMillis()
            assertTrue(label, offset in (seconds - 1) * 1000L..seconds * 1000L)
            assertEquals(label, result.getStringExtra("date_set_text"))
        }
    }

    @Test
    fun aCustomTimeInThePastIsRefused() {
        val screen = start<SetTimeActivity>(android.content.Intent(app, SetTimeActivity::class.java))
        screen.click(R.id.btn_custom_time)
        val past = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -2) }
        // The picker callbacks are called directly with a null picker, date first and then time,
        // for a moment two hours back.
        screen.onDateSet(null, past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH))
        screen.onTimeSet(null, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE))
        assertEquals("Invalid Time", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.findViewById<android.view.View>(R.id.btn_now).isSelected)

        val future = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        screen.onDateSet(null, future.get(Calendar.YEAR), future.get(Calendar.MONTH), future.get(Calendar.DAY_OF_MONTH))
        screen.onTimeSet(null, 9, 15)
        val result = shadowOf(screen).resultIntent
        assertTrue(screen.isFinishing)
        // For a custom time the label is the full formatted time itself, and the stored schedule
        // text is custom.
        assertEquals(result.getStringExtra("date_set"), result.getStringExtra("date_set_text"))
        assertTrue(result.getStringExtra("date_set")!!.startsWith("09:15:00 "))
        assertEquals("custom", prefs().getString("pref_schedule_text", null))
    }
}
