/*
 * Drives AudioActivity under Robolectric against a fake MediaStore provider that lists two audio
 * files. The tests check how each row shows its name, size and duration, how a chosen file or a
 * fresh recording comes back as the "audio" extra, and that the chosen path reaches the stored
 * call. The first test opens AudioActivity from the Call tab, hands its result back to
 * MainActivity and then schedules a call. The second test starts AudioActivity on its own and
 * records through the fab and its confirm dialog.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {
    @Before
    fun phone() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Every media source reports a 1000 ms duration with no preparation delay, so the players
        // can prepare and start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Queries on the MediaStore authority reach Media, so the activity's list is built from
        // the two fixed rows.
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Only rows already laid out as children of the RecyclerView can be read here.
     */
    private fun row(screen: AudioActivity, position: Int, id: Int) =
        screen.findViewById<RecyclerView>(R.id.rcvAudio).getChildAt(position).findViewById<TextView>(id).text.toString()

    @Test
    fun choosesTheCallersVoice() {
        ShadowSettings.setCanDrawOverlays(true)
        val main = startMain()
        main.click(R.id.LtAddVoice)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val screen = start<AudioActivity>(request)
        // The row shows the title column as stored in the provider.
        assertEquals("Hello", row(screen, 0, R.id.tvAudioName))
        // Hello's 1536 bytes are shown as "1 KB", so the half kilobyte is dropped rather than
        // rounded up.
        assertEquals("1 KB", row(screen, 0, R.id.tvAudioSize))
        // Hello's 65432 ms is shown as 65 whole seconds, which is 1 minute and 5 seconds, or
        // "1:05".
        assertEquals("1:05", row(screen, 0, R.id.tvAudioDuration))
        assertEquals("Goodbye", row(screen, 1, R.id.tvAudioName))

        screen.findViewById<RecyclerView>(R.id.rcvAudio).getChildAt(1).performClick()
        // Clicking a row starts playing that file, which gives a preview before it is chosen.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioActivity.mp).state)
        screen.click(R.id.ivCheck)
        // The check button returns the _data column of the row that was clicked last, not its
        // title.
        assertEquals("/music/goodbye.3gp", shadowOf(screen).resultIntent.getStringExtra("audio"))
        main.receiveFrom(request, screen)
        // Once the result is back in MainActivity, the Call form shows the chosen title.
        assertEquals("Goodbye", main.findViewById<TextView>(R.id.tvAudioName).text.toString())

        main.type(R.id.tf_name, "Bob")
        main.type(R.id.tf_phone_numbers, "5550199")
        main.click(R.id.btCall)
        // The path travels from the Call form into the database row of the scheduled call.
        assertEquals("/music/goodbye.3gp", CallHistoryDBOpenHelper(app).getCallHistory().single().audioPath)
    }

    @Test
    fun noAudioAndARecordingOnTop() {
        // Recording needs both the microphone permission and write access to storage, on top of
        // the read permission granted in phone.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = start<AudioActivity>(Intent(app, AudioActivity::class.java))
        screen.click(R.id.fab)
        // The test writes the recording file itself, 2048 bytes, and gives it a 2000 ms duration
        // through the metadata shadow; 2000 ms is listed as "0:02".
        AudioActivity.outFile.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048))
        ShadowMediaMetadataRetriever.addMetadata(AudioActivity.outFile.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the dialog is confirmed, the new recording is listed first, above the MediaStore
        // rows, under its file name.
        assertEquals(AudioActivity.outFile.name, row(screen, 0, R.id.tvAudioName))
        assertEquals("0:02", row(screen, 0, R.id.tvAudioDuration))
        // The recording pushed the provider rows down, so Hello is found by its text rather than
        // by its position.
        val rows = screen.findViewById<RecyclerView>(R.id.rcvAudio)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvAudioName).text == "Hello" }.performClick()
        screen.click(R.id.ivCheck)
        assertEquals("/music/hello.3gp", shadowOf(screen).resultIntent.getStringExtra("audio"))

        // A recording stopped at once is empty: it has no duration and is listed as 0:00.
        screen.click(R.id.fab)
        AudioActivity.outFile.createNewFile()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("0:00", row(screen, 0, R.id.tvAudioDuration))

        // Choosing no audio returns the fixed value "none" as the path and "None" as the name.
        screen.click(R.id.ivNoAudio)
        assertEquals("none", shadowOf(screen).resultIntent.getStringExtra("audio"))
        assertEquals("None", shadowOf(screen).resultIntent.getStringExtra("name"))
    }

    /** The phone's MediaStore: two audio files. */
    class Media : ContentProvider() {
        /**
         * Uri, projection, selection and sort are all ignored, so every query gets both rows in
         * the same order.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_id", "title", "_size", "duration", "_data")).apply {
                addRow(arrayOf("1", "Hello", 1536, 65432L, "/music/hello.3gp"))
                addRow(arrayOf("2", "Goodbye", 500, 3000L, "/music/goodbye.3gp"))
            }

        /**
         * The provider is read-only: inserts return null, and deletes and updates change no rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
