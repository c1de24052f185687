/*
 * Checks the History tab: deleting one call with a long press, deleting all calls from the toolbar
 * menu, and calling again from a stored row through EditCallActivity. Setup stores Ann directly in
 * the database before MainActivity starts, so she is loaded into the shared list. It then
 * schedules Bob through the Call tab and moves the pager to History. Each deletion is confirmed
 * through the positive button of the latest dialog, and the test then checks the database, the
 * adapter and the scheduled alarms.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {
    private val photo = "content://media/external/images/media/3"
    private lateinit var main: MainActivity

    /** Ann was stored by an earlier run; Bob is scheduled now, with his alarm. */
    @Before
    fun openHistory() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        // Ann has id 7, device 3, a photo, the voice "none" and no alarm, since she is written
        // straight to the database.
        CallHistoryDBOpenHelper(app).saveData(7, "Ann", "5550101", "09:30:00 12/18/2026", 3, photo, "none")
        main = startMain()
        main.type(R.id.tf_name, "Bob")
        main.type(R.id.tf_phone_numbers, "5550199")
        main.click(R.id.btCall)
        // Page 1 is History; idling lets it refresh its list before any row is read.
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        idle()
    }

    private fun rows() = main.findViewById<RecyclerView>(R.id.rcvSchedule)

    private fun names() = CallHistoryDBOpenHelper(app).getCallHistory().map { it.name }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun aLongPressDeletesTheCallAndItsAlarm() {
        // Rows follow the stored order, so Ann is at position 0 and Bob at position 1.
        assertEquals("Bob", rows().getChildAt(1).findViewById<TextView>(R.id.tv_contact_name).text.toString())
        rows().getChildAt(1).performLongClick()
        confirm()
        assertEquals(listOf("Ann"), names())
        assertEquals(1, rows().adapter!!.itemCount)
        // Bob's alarm is cancelled with his row, which leaves no alarm at all.
        assertTrue(alarms().scheduledAlarms.isEmpty())
    }

    @Test
    fun deleteAllRemovesEveryCallAndAlarm() {
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.delete).isVisible)
        menu.performIdentifierAction(R.id.delete, 0)
        confirm()
        assertEquals(emptyList<String>(), names())
        assertEquals(0, rows().adapter!!.itemCount)
        assertTrue(alarms().scheduledAlarms.isEmpty())
    }

    @Test
    fun callsAgainFromHistory() {
        rows().getChildAt(0).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val edit = start<EditCallActivity>(request)
        assertEquals("Ann", edit.findViewById<TextView>(R.id.tf_name).text.toString())
        assertEquals("5550101", edit.findViewById<TextView>(R.id.tf_phone_numbers).text.toString())
        // Device 3 is shown as "iOS" on the edit screen.
        assertEquals("iOS", edit.findViewById<TextView>(R.id.tvSelectedDevice).text.toString())
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.ivContactImage).visibility)

        edit.click(R.id.btCall)
        // Calling again stores a new row, with id 1 here, that keeps Ann's device and photo.
        val again = CallHistoryDBOpenHelper(app).getCallHistory().first { it.id == 1 }
        assertEquals(listOf("Ann", 3, photo), listOf(again.name, again.device, again.image))
        val alarm = alarmFor(1)
        // The new alarm is due within 3 seconds of now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 3000)

        shadowOf(edit).clickMenuItem(android.R.id.home)
        main.receiveFrom(request, edit)
        // After Up and the returned result, the list holds three rows, with the new Ann row last.
        assertEquals(3, rows().adapter!!.itemCount)
        assertEquals("Ann", rows().getChildAt(2).findViewById<TextView>(R.id.tv_contact_name).text.toString())
    }
}
