/*
 * Drives the device picker opened from the main screen's device row. The picker lists seven
 * devices with the first ticked and moves the tick to a clicked row. It previews that call screen,
 * and on Done, Back or Up it saves the position and name in the fake_data preferences and returns
 * the name to the caller. The second test starts it with a bare intent and finds the saved
 * position ticked again.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectDeviceActivityTest {
    /**
     * Visibility of the tick icon in the row at position, read from the list's laid-out child
     * views.
     */
    private fun tick(screen: SelectDeviceActivity, position: Int) =
        screen.findViewById<RecyclerView>(R.id.rcvDeviceList).getChildAt(position).findViewById<View>(R.id.ivSelected).visibility

    @Test
    fun choosesThePhonesCallScreen() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = startMain()
        main.click(R.id.LtSelectDevice)
        // The intent the main screen started for a result, kept so the picker's result can be
        // routed back to it.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val screen = start<SelectDeviceActivity>(request)
        val list = screen.findViewById<RecyclerView>(R.id.rcvDeviceList)
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, tick(screen, 0))

        list.getChildAt(3).performClick()
        idle()
        assertEquals(View.INVISIBLE, tick(screen, 0))
        assertEquals(View.VISIBLE, tick(screen, 3))
        screen.click(R.id.btPreview)
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(iosCallActivity::class.java.name, preview.component!!.className)
        assertEquals("preview", preview.getStringExtra("fake_call"))

        screen.click(R.id.btDone)
        assertEquals(3, prefs().getInt("pref_device_pos", 0))
        assertEquals("iOS", prefs().getString("pref_device_name", null))
        // Done is expected to set result code 5, and receiveFrom passes that code and the result
        // intent back so the main screen shows the chosen name.
        assertEquals(5, shadowOf(screen).resultCode)
        main.receiveFrom(request, screen)
        assertEquals("iOS", main.findViewById<TextView>(R.id.tvSelectedDevice).text.toString())
    }

    @Test
    fun backAndUpStoreTheChoiceToo() {
        val back = start<SelectDeviceActivity>(Intent(app, SelectDeviceActivity::class.java))
        back.findViewById<RecyclerView>(R.id.rcvDeviceList).getChildAt(2).performClick()
        // An interrupted permission request hands back empty arrays.
        back.onRequestPermissionsResult(6, emptyArray(), IntArray(0))
        // Back, like Done, stores the clicked position, here row 2, and puts its name in the
        // result intent.
        back.onBackPressed()
        assertEquals(2, prefs().getInt("pref_device_pos", 0))
        assertEquals("Android Nougat", shadowOf(back).resultIntent.getStringExtra("device_name"))

        val up = start<SelectDeviceActivity>(Intent(app, SelectDeviceActivity::class.java))
        // The position saved by the previous screen is ticked again on this fresh start, since the
        // choice lives in preferences.
        assertEquals(View.VISIBLE, tick(up, 2))
        up.findViewById<RecyclerView>(R.id.rcvDeviceList).getChildAt(1).performClick()
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertEquals("Xiaomi 9", prefs().getString("pref_device_name", null))
        assertEquals("Xiaomi 9", shadowOf(up).resultIntent.getStringExtra("device_name"))
    }
}
