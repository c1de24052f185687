/*
 * Exercises the Call tab inside MainActivity. It covers scheduling a call from a name and a
 * number, refusing an empty field or a missing overlay permission, filling the form from a picked
 * contact, adding and removing a photo, and the promo shown when no ad loads. Each test starts
 * MainActivity after read access to storage and contacts is granted and overlays are allowed.
 * Outcomes are read from the call database, the AlarmManager shadow, toasts and view state.
 * Results of activities started for a result are fed back with returnResult.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallFragmentTest {
    private lateinit var activity: MainActivity

    @Before
    fun openCallTab() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS)
        ShadowSettings.setCanDrawOverlays(true)
        activity = startMain()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun fill(name: String, number: String) {
        activity.type(R.id.tf_name, name)
        activity.type(R.id.tf_phone_numbers, number)
    }

    /**
     * returnResult takes the request that the activity started last for a result and delivers data
     * to it with the result code. It then idles the looper so the fragment finishes its handling
     * before the test asserts. It returns the request, so the test can check what was asked for.
     */
    private fun returnResult(data: Intent, resultCode: Int = Activity.RESULT_OK): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
        return request
    }

    @Test
    fun schedulesACall() {
        fill("Bob", "5550199")
        // The time is taken before the click, so the alarm time can be bounded from below.
        val before = System.currentTimeMillis()
        activity.click(R.id.btCall)

        val saved = CallHistoryDBOpenHelper(app).getCallHistory().single()
        assertEquals("Bob", saved.name)
        assertEquals("5550199", saved.number)
        // With no photo chosen, the literal "no_photo" is stored in the image column.
        assertEquals("no_photo", saved.image)
        val alarm = alarms().peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm fires between 0 and 3 seconds after the click, and it wakes the device.
        assertTrue(alarm.triggerAtTime in before..before + 3000)
        // The PendingIntent's request code equals the stored row's id, which ties each alarm to
        // its call.
        assertEquals(saved.id, (shadowOf(alarm.operation) as ShadowPendingIntent).requestCode)
        // The toast states the delay as a single digit of seconds.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Call Starts in \\d Seconds")))
        assertEquals("", text(R.id.tf_name))
        assertEquals("", text(R.id.tf_phone_numbers))
        // The counter in preferences goes from 0 to 1 for the first scheduled call.
        assertEquals(1, prefs().getInt("pref_call_count", 0))
    }

    @Test
    fun refusesAnEmptyNameOrNumberAndWaitsForTheOverlayPermission() {
        fill("", "5550199")
        activity.click(R.id.btCall)
        assertEquals(app.getString(R.string.valid_name), ShadowToast.getTextOfLatestToast())

        fill("Bob", "")
        activity.click(R.id.btCall)
        assertEquals(app.getString(R.string.valid_no), ShadowToast.getTextOfLatestToast())

        // When overlays are not allowed, the click opens the overlay-permission settings screen
        // and stores no call.
        ShadowSettings.setCanDrawOverlays(false)
        fill("Bob", "5550199")
        activity.click(R.id.btCall)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // None of the three refused attempts left an alarm or a database row.
        assertTrue(alarms().scheduledAlarms.isEmpty())
        assertTrue(CallHistoryDBOpenHelper(app).getCallHistory().isEmpty())
    }

    @Test
    fun fillsTheFormFromAPickedContact() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        activity.click(R.id.btn_view_contact)
        // The picked contact URI ends in 5. The name comes from the contact row, and the number
        // comes from a phones query whose single argument is that id.
        val request = returnResult(Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")))

        assertEquals(Intent.ACTION_PICK, request.action)
        assertEquals("Ann Lee", text(R.id.tf_name))
        assertEquals("5550101", text(R.id.tf_phone_numbers))
        // CallFragment keeps the photo URI in a static field, which here is the contact's URI with
        // "photo" appended.
        assertEquals("content://com.android.contacts/contacts/5/photo", CallFragment.uri.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivContactImage).visibility)
    }

    @Test
    fun savesThePickedPhotoAndNoPhotoOnceRemoved() {
        val photo = Uri.parse("content://media/external/images/media/3")
        activity.click(R.id.ivDefaultImage)
        val request = returnResult(Intent().setData(photo))
        // The gallery request asks only for image MIME types.
        assertEquals("image/*", request.type)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivContactImage).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivRemoveImage).visibility)
        fill("Bob", "5550199")
        activity.click(R.id.btCall)

        // Clicking the photo that is shown opens the picker again.
        activity.click(R.id.ivContactImage)
        returnResult(Intent().setData(photo))
        activity.click(R.id.ivRemoveImage)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivDefaultImage).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.ivContactImage).visibility)
        // Removing the photo clears the static URI, so the next call stores "no_photo".
        assertNull(CallFragment.uri)
        fill("Cid", "5550123")
        activity.click(R.id.btCall)

        // The rows are keyed by name, so the check does not depend on the order in which they are
        // stored.
        val images = CallHistoryDBOpenHelper(app).getCallHistory().associate { it.name to it.image }
        assertEquals(mapOf("Cid" to "no_photo", "Bob" to photo.toString()), images)
    }

    @Test
    fun showsTheQuotesPromoWhenNoAdIsServed() {
        // LtAdQ is visible because no ad is served in the test environment.
        val promo = activity.findViewById<View>(R.id.LtAdQ)
        assertEquals(View.VISIBLE, promo.visibility)
        promo.performClick()
        assertEquals("market://details?id=com.unit.attitude.quotes", shadowOf(app).nextStartedActivity.dataString)

        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // click falls back to the toast.
        shadowOf(app).checkActivities(true)
        promo.performClick()
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())
    }

    /** The phone's contacts: contact 5, Ann Lee, with one number and a photo. */
    class Contacts : ContentProvider() {
        /**
         * Queries are answered by path: contact 5's row, its phones, or a single row with _id 9
         * for any other path.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            when (uri.path) {
                "/contacts/5" -> MatrixCursor(arrayOf("_id", "has_phone_number", "display_name")).apply { addRow(arrayOf("5", 1, "Ann Lee")) }
                "/data/phones" -> MatrixCursor(arrayOf("data1")).apply { if (args?.single() == "5") addRow(arrayOf("5550101")) }
                else -> MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(9)) }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
