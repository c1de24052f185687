/*
 * Runs the seven call screens, device positions 0 to 6, through ringing, answering, denying,
 * ending and both timeouts. ring stores a call row and hands AlarmReceiver the broadcast an alarm
 * would send, then starts the activity it launched. answer, deny and end choose the gesture or
 * button each screen uses, and players fetches the ringing and voice MediaPlayers, static on two
 * classes and per instance on the rest. Preferences for volume, ring time, talk time, sound and
 * vibration are written before ring, so the screen reads them as it opens.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import java.io.IOException
import kotlin.math.ln

@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    /**
     * Positions 0 to 6 index the seven screen classes listed in
     * eachCallScreenShowsTheCallerAndIsAnsweredAndEnded.
     */
    private val screens = 0..6

    /** The call screens animate without end: display frames run only as a test moves the clock on. */
    @Before
    fun phone() {
        phoneWithRingtone()
        // Display frames stay paused until a test moves the clock, as the doc comment above says.
        ShadowChoreographer.setPaused(true)
    }

    /** Stores a call for [device] and hands AlarmReceiver the broadcast its alarm sends; returns the screen that opens. */
    private fun ring(device: Int, id: Int = 20 + device): Activity {
        // The default id is 20 + device, so each screen gets its own row; a second call in one
        // test passes a different id.
        CallHistoryDBOpenHelper(app).saveData(id, "Ann", "5550101", "09:30:00 12/18/2026", device, "no_photo", "/music/hello.3gp")
        // The call id and the device position travel as extras, as in the broadcast of a scheduled
        // alarm.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).putExtra("call_id", id).putExtra("pref_device_pos", device))
        return start<Activity>(shadowOf(app).nextStartedActivity).also {
            // The host leaves the window hidden from the app (mAppVisible false), which keeps a
            // Chronometer from ticking: the window manager shows it, as on a phone.
            val root = it.window.decorView.parent
            // The method is private and found by reflection; if it is missing, getDeclaredMethod
            // throws NoSuchMethodException.
            root.javaClass.getDeclaredMethod("handleAppVisibility", Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(root, true)
        }
    }

    /**
     * A single event at (x, 0) with times 0 is dispatched straight to the view, with no DOWN
     * before it.
     */
    private fun touch(screen: Activity, id: Int, action: Int, x: Float) =
        screen.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))

    /**
     * The Nougat screen answers by releasing ivPhone 200 px to the right, and the slide screen by
     * dragging its button to x 700; every other screen has an answer button.
     */
    private fun answer(screen: Activity) = when (screen) {
        is AndroidNougatCallActivity -> touch(screen, R.id.ivPhone, MotionEvent.ACTION_UP, 200f)
        is IosCallSlideActivity -> touch(screen, R.id.btnSlideToAnswer, MotionEvent.ACTION_MOVE, 700f)
        else -> screen.click(R.id.fabAnswerCall)
    }

    /**
     * The Nougat screen denies by releasing ivPhone 200 px to the left.
     */
    private fun deny(screen: Activity) = when (screen) {
        is AndroidNougatCallActivity -> touch(screen, R.id.ivPhone, MotionEvent.ACTION_UP, -200f)
        else -> screen.click(R.id.fabDenyCall)
    }

    /**
     * Only the Xiaomi screen uses a differently named end button.
     */
    private fun end(screen: Activity) = screen.click(if (screen is AndroidXiaomiCallActivity) R.id.fabEndCallReceive else R.id.fabEndCall)

    /** The ringing player and the caller's voice player of [screen]. */
    private fun players(screen: Activity): Pair<MediaPlayer, MediaPlayer> = when (screen) {
        is SamsungCallActivity -> SamsungCallActivity.mp to SamsungCallActivity.mpAudio
        is AndroidNougatCallActivity -> AndroidNougatCallActivity.mp to AndroidNougatCallActivity.mpAudio
        is AndroidXiaomiCallActivity -> screen.mp to screen.mpAudio
        is iosCallActivity -> screen.mp to screen.mpAudio
        is OppoCallActivity -> screen.mp to screen.mpAudio
        is Samung9CallActivity -> screen.mp to screen.mpAudio
        is IosCallSlideActivity -> screen.mp to screen.mpAudio
        else -> error("not a call screen: $screen")
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theCallRingsAtItsTime() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        // Device position 4 selects OppoCallActivity, the fifth entry in the names list.
        prefs().edit().putInt("pref_device_pos", 4).apply()
        // Frames run while MainActivity schedules the call and are paused again before the call
        // screen opens.
        ShadowChoreographer.setPaused(false)
        val main = startMain()
        main.type(R.id.tf_name, "Bob")
        main.type(R.id.tf_phone_numbers, "5550199")
        main.click(R.id.btCall)
        ShadowChoreographer.setPaused(true)

        // Sending the alarm's PendingIntent directly stands in for waiting until its trigger time.
        alarms().peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(OppoCallActivity::class.java.name, started.component!!.className)
        assertEquals("scheduled", started.getStringExtra("fake_call"))
        // The first stored call has id 0, and the screen receives it as the string "0".
        assertEquals("0", started.getStringExtra("call_id"))
        // Handling the alarm takes a wake lock that is still held when the screen opens.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("Bob", start<OppoCallActivity>(started).text(R.id.tvContactName))
    }

    @Test
    fun eachCallScreenShowsTheCallerAndIsAnsweredAndEnded() {
        val names = listOf(SamsungCallActivity::class, AndroidXiaomiCallActivity::class, AndroidNougatCallActivity::class,
            iosCallActivity::class, OppoCallActivity::class, Samung9CallActivity::class, IosCallSlideActivity::class)
        prefs().edit().putInt("pref_ring_volume", 50).apply()
        for (device in screens) {
            val screen = ring(device)
            assertEquals(names[device].java, screen.javaClass)
            assertEquals("Ann", screen.text(R.id.tvContactName))
            // Only the end of the number is checked, so the screen may show text before it.
            assertTrue(screen.text(R.id.tvContactNumber).endsWith("5550101"))
            val (ringing, voice) = players(screen)
            assertEquals(State.STARTED, shadowOf(ringing).state)
            assertTrue(ringing.isLooping)
            // With a ring volume of 50, the expected volume is 1 - ln 50 / ln 100 = 1 -
            // 3.912/4.605, which is about 0.1505.
            assertEquals("$device", 1 - ln(50f) / ln(100f), shadowOf(ringing).leftVolume, 1e-4f)

            answer(screen)
            // Answering stops the ringing player and starts the caller's voice player.
            assertEquals("$device", State.STOPPED, shadowOf(ringing).state)
            assertEquals("$device", State.STARTED, shadowOf(voice).state)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.chronometerDuration).visibility)
            end(screen)
            assertTrue("$device", screen.isFinishing)
        }
    }

    @Test
    fun denyAndBackCloseTheRingingScreen() {
        for (device in screens) {
            val screen = ring(device)
            deny(screen)
            assertTrue("$device", screen.isFinishing)
            assertEquals("$device", State.STOPPED, shadowOf(players(screen).first).state)
        }
        // Pressing back on screen 0 also finishes the screen while it rings.
        val screen = ring(0)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theRingTimeClosesOnlyUnansweredCalls() {
        // The ring time is 20000 ms, and the clock steps of 19 and then 2 fall on either side of
        // it.
        prefs().edit().putLong("pref_call_ring_time", 20000).apply()
        for (device in screens) {
            // The answered call is opened first under its own id and must outlive the ring timeout
            // of the later call.
            val answered = ring(device, 40 + device)
            answer(answered)
            val unanswered = ring(device)
            idle(19)
            assertFalse("$device", unanswered.isFinishing)
            idle(2)
            assertTrue("$device", unanswered.isFinishing)
            assertFalse("$device", answered.isFinishing)
        }
    }

    @Test
    fun theTalkTimeEndsAnAnsweredCall() {
        for (device in screens) {
            // Talk times cycle through 10, 60, 5 and 90 by device % 4; for example, device 5 gets
            // 60.
            val talkTime = listOf(10, 60, 5, 90)[device % 4]
            prefs().edit().putInt("pref_call_talk_time", talkTime).apply()
            val screen = ring(device)
            answer(screen)
            // An answered call must end after talkTime - 2 and by talkTime + 1 on the same clock.
            idle(talkTime - 2L)
            assertFalse("$device", screen.isFinishing)
            idle(3)
            assertTrue("$device", screen.isFinishing)
        }
    }

    @Test
    fun soundOffMutesTheRingingAndVibrateOnVibrates() {
        prefs().edit().putBoolean("pref_call_option_sound", false).putBoolean("pref_call_vibrate_sound", true).apply()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        for (device in screens) {
            val screen = ring(device)
            val ringing = shadowOf(players(screen).first)
            assertEquals("$device", State.STARTED, ringing.state)
            // With sound off, the ringing player still runs, but at volume 0 on both channels.
            assertEquals("$device", 0f, ringing.leftVolume)
            assertEquals("$device", 0f, ringing.rightVolume)
            assertTrue("$device", vibrator.isVibrating)
            // The pattern is 0, 100, 200, 300 and 400, the same on every screen.
            assertArrayEquals(longArrayOf(0, 100, 200, 300, 400), vibrator.pattern)
            deny(screen)
            // Denying the call stops the vibration.
            assertFalse("$device", vibrator.isVibrating)
        }
    }

    @Test
    fun aRingtoneOrVoiceThatCannotBeOpenedLeavesTheCallWorking() {
        val gone = Uri.parse("content://media/internal/audio/media/7")
        prefs().edit().putString("pref_call_ring_uri", "$gone").apply()
        // Both the ringtone URI and the voice path throw IOException when set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), IOException("deleted"))
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("/music/hello.3gp")), IOException("deleted"))
        for (device in screens) {
            val screen = ring(device)
            val (ringing, voice) = players(screen)
            // The ringing player still reaches STARTED although the chosen ringtone cannot be
            // opened.
            assertEquals("$device", State.STARTED, shadowOf(ringing).state)
            answer(screen)
            assertEquals("$device", State.STOPPED, shadowOf(ringing).state)
            // The voice fails quietly: nothing plays, but the call timer shows and the call can
            // still be ended.
            assertFalse("$device", voice.isPlaying)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.chronometerDuration).visibility)
            end(screen)
            assertTrue("$device", screen.isFinishing)
        }
    }

    @Test
    fun aPreviewAfterAScheduledCallPlaysNoEarlierVoice() {
        for (device in screens) {
            val scheduled = ring(device)
            answer(scheduled)
            end(scheduled)
            // The preview intent carries "fake_call" = "preview" and no call id.
            val preview = start<Activity>(Intent(app, scheduled.javaClass).putExtra("fake_call", "preview"))
            answer(preview)
            // No voice left over from the scheduled call may play in the preview.
            assertFalse("$device", players(preview).second.isPlaying)
        }
    }

    @Test
    fun aCallThatIsNoLongerStoredRingsAsAPrivateNumber() {
        // Id 99 was never stored, so the screen falls back to fixed caller details.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).putExtra("call_id", 99).putExtra("pref_device_pos", 0))
        val screen = start<SamsungCallActivity>(shadowOf(app).nextStartedActivity)
        assertEquals("Private Number", screen.text(R.id.tvContactName))
        assertEquals("0000000000", screen.text(R.id.tvContactNumber))
    }
}
