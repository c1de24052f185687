/*
 * Checks the call settings screen opened from the main screen, starting with its ring and talk
 * time labels and a ring volume stored beforehand. It then picks and clears a ringtone through the
 * system picker, chooses ring and talk times from list dialogs, toggles sound and vibrate, and
 * moves the volume bar. Each change is checked both in the fake_data preferences and in the label
 * shown.
 */
package com.solririo.app.fakecall

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the dialog behind a settings row and clicks its list item at position, as a tap on the
     * newest AlertDialog would.
     */
    private fun choose(screen: Activity, row: Int, position: Int) {
        screen.click(row)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, position, position.toLong())
    }

    @Test
    fun storesTheCallSettings() {
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // Gives the screen a default ringtone and media the player knows, so its ringtone steps
        // can run.
        phoneWithRingtone()
        prefs().edit().putInt("pref_ring_volume", 60).apply()
        val main = startMain()
        main.click(R.id.LtSettings)
        val screen = start<SettingsActivity>(shadowOf(app).nextStartedActivity)
        assertEquals("End Call after 15s", screen.text(R.id.tv_ring_desc))
        assertEquals("180s", screen.text(R.id.tv_talk_time_desc))
        assertEquals(60, screen.findViewById<SeekBar>(R.id.seekbar).progress)
        // Opening the screen leaves the stored volume of 60 unchanged.
        assertEquals(60, prefs().getInt("pref_ring_volume", 0))

        screen.click(R.id.layout_change_sound)
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        assertEquals(tone.toString(), prefs().getString("pref_call_ring_uri", null))
        assertEquals(screen.text(R.id.tv_sound_desc), prefs().getString("pref_call_ring_title", null))
        screen.click(R.id.layout_change_sound)
        // A picker result with no picked URI stores an empty ringtone string and sets the label to
        // none.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("", prefs().getString("pref_call_ring_uri", null))
        assertEquals("none", screen.text(R.id.tv_sound_desc))

        // Item 2 of the ring time list gives 30000 ms, and item 0 of the talk time list gives 10
        // seconds.
        choose(screen, R.id.layout_phone_ring_time, 2)
        assertEquals(30000L, prefs().getLong("pref_call_ring_time", 0))
        assertEquals("End Call after 30s", screen.text(R.id.tv_ring_desc))
        choose(screen, R.id.layout_talk_time, 0)
        assertEquals(10, prefs().getInt("pref_call_talk_time", 0))
        assertEquals("10s", screen.text(R.id.tv_talk_time_desc))

        // One click on each row is expected to store sound as off and vibrate as on, with matching
        // status labels.
        screen.click(R.id.layout_option_sound)
        assertFalse(prefs().getBoolean("pref_call_option_sound", true))
        assertEquals("OFF", screen.text(R.id.tv_sound_status))
        screen.click(R.id.layout_option_vibrate)
        assertTrue(prefs().getBoolean("pref_call_vibrate_sound", false))
        assertEquals("ON", screen.text(R.id.tv_vibrate_status))

        // Setting progress in code still reaches the bar's listener, which stores the value and
        // updates the label.
        screen.findViewById<SeekBar>(R.id.seekbar).progress = 40
        assertEquals(40, prefs().getInt("pref_ring_volume", 0))
        assertEquals("40", screen.text(R.id.tv_volume_value))
    }
}
