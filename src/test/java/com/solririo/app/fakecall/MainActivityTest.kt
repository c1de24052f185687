/*
 * Checks that the main screen has a Call tab and a History tab, that a call saved to the history
 * database shows as the first History row, and that the toolbar's delete item is hidden on Call
 * but shown on History.
 */
package com.solririo.app.fakecall

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensBothTabsWithStoredCallsAndDeleteAll() {
        // Saved before the activity starts so the History list loads it; the row later shows this
        // stored time string split into its time and date halves.
        CallHistoryDBOpenHelper(app).saveData(4, "Ann", "5550101", "09:30:00 12/18/2026", 0, "no_photo", "none")

        val activity = startMain()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        assertEquals("Call", pager.adapter!!.getPageTitle(0))
        assertEquals("History", pager.adapter!!.getPageTitle(1))
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.delete).isVisible)

        pager.currentItem = 1
        // Lets the page change and its menu update run before any view is read.
        idle()
        val row = activity.findViewById<RecyclerView>(R.id.rcvSchedule).getChildAt(0)
        assertEquals("Ann", row.findViewById<TextView>(R.id.tv_contact_name).text.toString())
        assertEquals("09:30:00", row.findViewById<TextView>(R.id.tv_call_time).text.toString())
        assertEquals("12/18/2026", row.findViewById<TextView>(R.id.tv_call_date).text.toString())
        assertTrue(menu.findItem(R.id.delete).isVisible)
    }
}
