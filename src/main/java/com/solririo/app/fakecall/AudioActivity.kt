/*
 * Lets the user pick an audio clip from the device's media library, or record a new one, and hands
 * the choice back to the calling screen as a result. onCreate reads MediaStore into the shared
 * audioList and wraps it in an AudioAdapter. Tapping a row plays that file through the shared
 * MediaPlayer and remembers its path, name and position. The floating button checks microphone and
 * storage permissions, then opens a dialog that records to external storage with MediaRecorder;
 * stopping adds the new file to the list. SharedPreferences hold the chosen clip, plus a per-day
 * load count and a last-click time that decide between a native banner and a MoPub banner.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.solririo.app.fakecall.model.Audio
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

import kotlinx.android.synthetic.main.activity_audio.*

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * The activity is its own listener for adapter row taps, for the end of playback and for the three
 * clickable views, so one instance handles all of them.
 */
class AudioActivity : AppCompatActivity(), AudioAdapter.ItemClickLister, MediaPlayer.OnCompletionListener,
        View.OnClickListener {

    /**
     * These values live in the companion, so they outlive one activity instance. For example,
     * filePath and fileName keep the last tapped clip until another tap or ivNoAudio replaces
     * them.
     */
    companion object {
        lateinit var adView: AdView

        var adapter: AudioAdapter? = null
        /**
         * Stays null until loadAudio finds at least one row; while it is null the adapter is null
         * too.
         */
        var audioList: java.util.ArrayList<Audio>? = null

        var chronometer: Chronometer? = null
        internal var hasPermission = false
        private var mRecorder: MediaRecorder? = null

        /**
         * Created in initRecycleview; startRecording, itemClicked and onDestroy all assume that
         * call has already run.
         */
        lateinit var mp: MediaPlayer
        /**
         * Assigned in recordAudio just before startRecording; the dialog callbacks and
         * stopRecording read it afterwards.
         */
        lateinit var outFile: File
        lateinit var pref: SharedPreferences
        /**
         * Request code for the permission dialog, matched again in onRequestPermissionsResult.
         */
        private var REQUEST = 12

        /**
         * Passed to setResult as the result code rather than as a request code, so the caller must
         * compare against this value.
         */
        private var REQUEST_AUDIO = 4
        /**
         * The lowercase "none" path and "None" name are the same pair that ivNoAudio writes to
         * preferences and to the result.
         */
        var filePath = "none"
        var fileName = "None"
        private   var LOG_TAG = "AudioActivity"
        private var PREFS_NAME = "fake_data"


    }

    private lateinit var nativeBannerAd: NativeBannerAd
    private lateinit var nativeAdLayout: NativeAdLayout
    private lateinit var adLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)

        setSupportActionBar(toolbar)
        // pref must be assigned first, because initRecycleview and initFacebookBanner both read
        // it.
        pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)


        // Must run before initRecycleview, which builds the adapter from the list that this call
        // fills.
        loadAudio()


        supportActionBar!!.setDisplayHomeAsUpEnabled(true)



        initRecycleview()

        // Records at once when both permissions are already held; otherwise recording resumes from
        // onRequestPermissionsResult.
        fab.setOnClickListener {
            getPermissionToRecordAudio()
        }
        initFacebookBanner()

        ivCheck.setOnClickListener(this)
        ivNoAudio.setOnClickListener(this)
        LtAdQuotes.setOnClickListener(this)
    }

    /**
     * Chooses a banner. Within four hours of a native-ad click, or once today's count passes 5, it
     * goes straight to MoPub; otherwise it loads the native banner, and a failed load also falls
     * back to MoPub. The LtAdQuotes placeholder is shown whenever no banner is expected to fill
     * the space.
     */
    private fun initFacebookBanner() {
        nativeBannerAd =
                NativeBannerAd(this, this.resources.getString(R.string.facebook_native_banner_id))

        // Set a listener to get notified on changes or when the user interact with the ad.
        nativeBannerAd.setAdListener(object : NativeAdListener, AdListener {
            override fun onMediaDownloaded(p0: Ad?) {}

            // Any native load error shows the placeholder and switches to the MoPub banner.
            override fun onError(ad: Ad, adError: AdError) {
                LtAdQuotes.visibility = View.VISIBLE
                initMopubBannerAd()
            }

            override fun onAdLoaded(ad: Ad) {

                // Native banner ad is loaded and ready to be displayed
                if (this@AudioActivity.nativeBannerAd == null || this@AudioActivity.nativeBannerAd != ad) {

                    LtAdQuotes.visibility = View.VISIBLE
                    return
                }
                LtAdQuotes.visibility = View.INVISIBLE
                // Inflate Native Banner Ad into Container
                inflateAd()


                // Per-day load counter: the first load on a new day of the year stores count 1,
                // and each later load that day adds one. So three loads on the same day leave a
                // count of 3.
                val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                val shownDay = pref.getInt("banner2_ad_shown_day", 0)
                val editor = pref.edit()
                if (shownDay != day) {
                    editor.putInt("banner2_ad_shown_day", day)
                    editor.putInt("banner2_ad_count", 1)
                } else {
                    val count = pref.getInt("banner2_ad_count", 0)
                    editor.putInt("banner2_ad_count", count + 1)
                }
                editor.apply()
            }

            override fun onLoggingImpression(p0: Ad?) {

            }

            override fun onAdClicked(p0: Ad?) {

                // The stored click time drives the four-hour check in initFacebookBanner.
                val editor = pref.edit()
                // remember the click time; native ads are skipped for a while after a click
                val now: Long = System.currentTimeMillis()
                Log.d("adcount", "is clicked")
                editor.putLong("banner2_ad_click_time", now)
                editor.apply()
            }
        })

// Load a new banner ad
        val count = getFacebookShowCount()


        // 1000 * 60 * 60 * 4 is 14,400,000 ms, or four hours; a stored 0 means no click was ever
        // recorded. For example, after a click at time T, every launch before T + 14,400,000 skips
        // the native ad.
        if (pref.getLong("banner2_ad_click_time", 0) != 0L &&
                pref.getLong("banner2_ad_click_time", 0) + 1000 * 60 * 60 * 4 > System.currentTimeMillis()
        ) {

            LtAdQuotes.visibility = View.VISIBLE
            initMopubBannerAd()

        } else {
            // getFacebookShowCount returned 0 to 5 here. Since each successful load adds one, the
            // sixth successful load of the day pushes the count to 6, and from then on the MoPub
            // branch is taken.
            if (count <= 5) {

                nativeBannerAd.loadAd()

            } else {
                LtAdQuotes.visibility = View.VISIBLE
                Log.d("adcount", "is " + pref.getInt("banner2_ad_count", 0))
                initMopubBannerAd()

            }
        }

    }

    /**
     * Unregisters any earlier view before building a new one, so the ad is never registered twice.
     * It fills native_banner_ad_container from the ad's metadata, and only the call-to-action
     * button is clickable.
     */
    private fun inflateAd() {
        nativeBannerAd.unregisterView()

        // Add the native banner ad to the native banner ad container
        nativeAdLayout = findViewById(R.id.native_banner_ad_container)
        val inflater = LayoutInflater.from(this)
        // Inflate the Ad view.
        adLayout = inflater.inflate(R.layout.native_banner_layout, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adLayout)


        // Add the AdOptionsView
        val adChoicesContainer = adLayout.findViewById<RelativeLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(this, nativeBannerAd, nativeAdLayout)
        // The container is cleared first, so repeated inflation does not stack AdOptionsViews.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)


        // Create native UI using the ad metadata.
        val nativeAdIcon = adLayout.findViewById<AdIconView>(R.id.native_icon_view)
        val nativeAdTitle = adLayout.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdSocialContext = adLayout.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adLayout.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adLayout.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdTitle.text = nativeBannerAd.advertiserName
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        nativeAdCallToAction.visibility =
                if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeBannerAd.adCallToAction
        nativeAdSocialContext.text = nativeBannerAd.adSocialContext
        sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

        // You can use the following to specify the clickable areas.
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdCallToAction)
        // The icon view is passed as the ad's media view and registered together with the whole
        // inflated layout.
        nativeBannerAd.registerViewForInteraction(adLayout, nativeAdIcon as MediaView, clickableViews)
    }


    /**
     * Returns today's native load count. On a new day of the year it stores today with a count of
     * 0 and returns 0; on the same day it only reads the stored count.
     */
    fun getFacebookShowCount(): Int {
        val editor = pref.edit()
        val shownDay = pref.getInt("banner2_ad_shown_day", 0)
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        return if (day != shownDay) {
            editor.putInt("banner2_ad_shown_day", day)
            editor.putInt("banner2_ad_count", 0)
            editor.apply()
            0
        } else {
            pref.getInt("banner2_ad_count", 0)
        }
    }


    lateinit var moPubView: MoPubView


    override fun onClick(view: View) {
        when (view.id) {
            // Saves and returns whatever fileName and filePath hold now; if no row was tapped in
            // this process, these are "None" and "none".
            R.id.ivCheck -> {


                val editor = pref.edit()
                editor.putString("pref_device_audio_name", fileName)
                editor.putString("pref_device_audio_path", filePath)
                editor.apply()
                val intent = Intent()
                intent.putExtra("audio", filePath)
                intent.putExtra("name", fileName)
                setResult(REQUEST_AUDIO, intent)
                finish()

            }

            // Clears the choice: the position -1 is the same default that initRecycleview reads
            // when nothing is saved, and the adapter is reset before the screen closes.
            R.id.ivNoAudio -> {
                val editor = pref.edit()
                editor.putString("pref_device_audio_name", "None")
                editor.putString("pref_device_audio_path", "none")
                editor.putInt("pref_audio_position", -1)
                editor.apply()
                val intent = Intent()
                intent.putExtra("audio", "none")
                intent.putExtra("name", "None")
                setResult(REQUEST_AUDIO, intent)
                adapter?.setToNone()
                adapter?.notifyDataSetChanged()
                finish()

            }

            R.id.LtAdQuotes -> {
                // An ActivityNotFoundException means no installed app handles the market scheme,
                // so a toast is shown instead.
                val uri = Uri.parse("market://details?id=com.example.sampleapp")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closes the screen without calling setResult, so the caller gets no chosen clip back.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the recording dialog and starts recording right away. Cancel and back-press delete the
     * file before stopping, so stopRecording finds no file and adds nothing to the list. Stop
     * keeps the file and adds it.
     */
    private fun recordAudio() {
        Log.d("RecordAudio", "sss")
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("")
        alertDialog.setCancelable(true)
        alertDialog.setNegativeButton(
                resources.getText(R.string.progress_dialog_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, i: Int) {
                        if (outFile.exists()) {
                            outFile.delete()
                        }
                        stopRecording()
                    }
                })
        alertDialog.setPositiveButton(
                resources.getText(R.string.progress_dialog_stop),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, i: Int) {
                        stopRecording()
                        if (outFile.exists())
                        Toast.makeText(
                                this@AudioActivity,
                                "Recording saved successfully.",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        // The dialog is shown before recording starts, so its chronometer can be looked up and
        // started by startRecording.
        alertDialog.setView(layoutInflater.inflate(R.layout.record_audio, null))
        val d = alertDialog.show()
        // May be null if the inflated layout lacks that view; every later use checks for null.
        chronometer = d.findViewById<Chronometer>(R.id.chronometerTimer)
        d.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                if (outFile.exists()) {
                    outFile.delete()
                }
                stopRecording()
            }
        })
        // The name carries the current time in milliseconds, as in
        // Fake_call_audio_record_<millis>.mp3 under the external storage root, so each recording
        // gets a new file.
        val path = Environment.getExternalStorageDirectory().absolutePath + "/Fake_call_audio_record_" + System.currentTimeMillis()
                .toString() + ".mp3"
        outFile = File(path)
        startRecording(path)
    }




    private fun startRecording(fileName: String) {
        // Playback is stopped and replaced with a fresh player before the microphone is used.
        if (mp.isPlaying) {
            mp.stop()
            mp.release()
            mp = MediaPlayer()
        }
        try {
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start.
            mRecorder = MediaRecorder()
            mRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mRecorder!!.setOutputFile(fileName)
            mRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mRecorder!!.prepare()
            mRecorder!!.start()
        } catch (e: IOException) {
            Log.e("tag", "prepare() failed")
            e.printStackTrace()
            // Nothing is recorded: no file is kept and the timer does not run.
            outFile.delete()
            return
        }


        // The timer's base is set to now and then started, so it shows the elapsed recording time
        // from zero.
        if (chronometer != null) {
            chronometer!!.base = SystemClock.elapsedRealtime()
        }


        if (chronometer != null) {
            chronometer!!.start()
        }
    }

    /**
     * stop() can throw, for example when the recorder never started or captured no data. The catch
     * lets release, the timer reset and the list update still run.
     */
    private fun stopRecording() {
        try {
            if (mRecorder != null) {
                mRecorder!!.stop()
            }
            if (mRecorder != null) {
                mRecorder!!.reset()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mRecorder?.release()


        if (chronometer != null) {
            chronometer!!.stop()
        }


        // Resetting the base to now makes the stopped timer read zero.
        if (chronometer != null) {
            chronometer!!.base = SystemClock.elapsedRealtime()
        }


        // The scan broadcast asks the media scanner to index the file, so a later loadAudio query
        // can list it.
        if (outFile.exists()) {
            sendBroadcast(
                    Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(outFile)
                    )
            )




            // Only the Int range is passed on. For example, a 20,000-byte file becomes "19 KB".
            val size = getFileSize(outFile.length().toInt())
            val name = outFile.name
            val mediaMetadataRetriever =
                    MediaMetadataRetriever()
            // An empty or unreadable recording has no duration and is listed as 0:00.
            val duration = try {
                mediaMetadataRetriever.setDataSource(outFile.absolutePath)
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            } catch (e: RuntimeException) {
                null
            }
            mediaMetadataRetriever.release()
            adapter?.addItem(
                    Audio(
                            name,
                            getCorrectDuration(duration?.toLong() ?: 0),
                            size,
                            outFile.absolutePath
                    )
            )
            // Scrolls the list back to its first position after the new item is added.
            rcvAudio.smoothScrollToPosition(0)
        }
    }

    /**
     * Creates the shared MediaPlayer and the adapter. When audioList is null the RecyclerView gets
     * a null adapter, and the adapter?. calls elsewhere do nothing. The saved position is passed
     * in, or -1 when none is stored.
     */
    private fun initRecycleview() {
        mp = MediaPlayer()
        adapter = audioList?.let {
            AudioAdapter(
                    it,
                    this,
                    pref.getInt("pref_audio_position", -1)
            )
        }
        rcvAudio.layoutManager = LinearLayoutManager(this)
        rcvAudio.adapter = adapter

    }

    override fun itemClicked(position: Int) {
        // Only the in-memory choice changes here; the name and path reach preferences and the
        // result only through ivCheck.
        filePath = audioList!![position].path
        fileName = audioList!![position].name

        // A clip that is still playing is stopped, and its player is released and replaced, before
        // the new data source is set.
        if (mp.isPlaying) {
            mp.stop()
            mp.release()
            mp = MediaPlayer()
        }
        try {
            mp.setDataSource(filePath)
            // prepare() is synchronous and runs on the main thread. Any failure resets the player
            // instead of leaving it in an error state.
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            e.printStackTrace()
            // Back to idle, so the next tap can set a new data source.
            mp.reset()
        }

        // onCompletion releases the finished player and creates a new one, so mp is not left
        // released.
        mp.setOnCompletionListener(this)


        val editor = pref.edit()
        // The position is saved on every tap, even if the user later leaves without confirming.
        editor.putInt("pref_audio_position", position)
        editor.apply()
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // Replaces the released player, so the next itemClicked, startRecording or onDestroy works
        // on a live instance.
        mp = MediaPlayer()
    }

    override fun onDestroy() {
        if (mp.isPlaying) {
            mp.stop()
        }
        mp.release()
        super.onDestroy()
    }

    /**
     * Queries every external audio row, newest first by DATE_ADDED, and turns each into an Audio
     * with its title, formatted duration, size text and file path. When the cursor is null or
     * empty, audioList is left as it was.
     */
    private fun loadAudio() {
        val contentResolver = contentResolver


        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC"

        val cursor = contentResolver.query(uri, null, null, null, sortOrder)
        if (cursor != null && cursor.count > 0) {
            audioList =
                    ArrayList()
            while (cursor.moveToNext()) {
                val size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
                val title =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                val duration =
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                val id: String =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                audioList!!.add(
                        Audio(
                                title,
                                getCorrectDuration(duration),
                                getFileSize(size),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                        )
                )
            }
        }


        cursor?.close()
    }

    /**
     * Integer division below 1 MB, and one decimal place from "#.#" at 1 MB and above. For
     * example, 512 gives "512B", 5000 gives 5000 / 1024 = 4, or "4 KB", and 3,500,000 gives about
     * 3.34, or "3.3 MB".
     */
    fun getFileSize(size: Int): String {


        val decimalFormat =
                DecimalFormat("#.#")
        return if (size < 1024) {
            "$size" + "B"
        } else if (size >= 1024 && size < 1048576) {
            "" + size / 1024 + " KB"
        } else {
            "" + decimalFormat.format(size.toDouble() / 1048576.0) + " MB"
        }
    }

    /**
     * Milliseconds become minutes:seconds with no hours field. For example, 125,400 ms gives 125
     * s, which is 2 min and 5 s, or "2:05", and 3,725,000 ms gives "62:05".
     */
    private fun getCorrectDuration(duration: Long): String {
        val seconds = duration / 1000
        val dMinutes = seconds / 60
        val dSeconds = seconds % 60
        return if (dSeconds < 10) {
            "$dMinutes:0$dSeconds"
        } else "$dMinutes:$dSeconds"
    }

    private fun requestPerm() {
        var permissions = arrayOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        if (!hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST)
        }
    }

    private fun hasPermissions(permissions: Array<String>): Boolean {
        var allok = true
        for (perm in permissions) {
            if (perm == null) {
                allok = false
            } else if (ActivityCompat.checkSelfPermission(
                            this,
                            perm
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                allok = false
                break
            }
        }
        return allok
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Recording starts only when exactly two results came back and both are granted; otherwise
        // the screen closes. An empty grantResults, as on an interrupted request, does nothing.
        if (requestCode == REQUEST) {
            if (grantResults.isNotEmpty()) {
                if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    recordAudio()
                    Toast.makeText(this, "Record Audio permission granted", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    Toast.makeText(this, "You must give permissions", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }


    /**
     * Called from the floating button; both permissions must be granted before recordAudio runs.
     */
    fun getPermissionToRecordAudio() {

        if (
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            recordAudio()

        } else {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST
            )
        }
    }

    /**
     * Creates a new MoPubView on each call and adds it to LtAdd. When the banner loads the
     * placeholder is hidden, and when it fails the placeholder is shown again.
     */
    private fun initMopubBannerAd() {

        moPubView = MoPubView(this).apply {
            setAdUnitId(this@AudioActivity.resources.getString(R.string.mopub_id))

        }

        LtAdd.addView(moPubView)
        moPubView.loadAd()
        moPubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {

                LtAdQuotes.visibility = View.INVISIBLE
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                LtAdQuotes.visibility = View.VISIBLE
            }

            override fun onBannerClicked(banner: MoPubView) {
            }

            override fun onBannerExpanded(banner: MoPubView) {
            }

            override fun onBannerCollapsed(banner: MoPubView) {
            }
        }

    }


}
