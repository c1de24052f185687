/*
 * Shows a full-screen fake incoming call that can appear over the lock screen, rings through a
 * looping MediaPlayer with optional vibration, and closes itself if nobody answers within a stored
 * ring time. onCreate creates the players, database helper, preferences and vibrator before
 * setCallData uses them. For a "scheduled" call it then loads the name, number, photo and audio
 * path from the database. Answering stops the ringing, plays the stored audio and starts a
 * chronometer whose ticks end the call at the talk time, while deny, end and back stop the sound
 * and close the screen. The callHandled and isReleased flags are shared between these paths.
 */
package com.solririo.app.fakecall

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import kotlin.math.ln

class iosCallActivity: AppCompatActivity(), View.OnClickListener, Chronometer.OnChronometerTickListener {

    private val PREFS_NAME = "fake_data"
    /**
     * Read from the "fake_call" extra; "scheduled" turns on the database lookup in onCreate and
     * makes finishA use finishAffinity.
     */
    lateinit var call_type: String
    /**
     * Guards against releasing mpAudio twice. It is set once mpAudio is released.
     */
    var isReleased: Boolean = false
    /**
     * Stays "none" unless a scheduled call supplies a path, and "none" means nothing plays when
     * the call is answered.
     */
    var audioPath: String = "none"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ios_call)
        // Lets the call screen show over the keyguard, turn the display on and keep it on while
        // the activity is visible.
        showOverLockScreen()

        // These four must be assigned before setCallData, which reads pref and v; accessing them
        // earlier would throw UninitializedPropertyAccessException.
        mpAudio = MediaPlayer()
        db = CallHistoryDBOpenHelper(this)
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) //private open
        v = getSystemService(VIBRATOR_SERVICE) as Vibrator

        setCallData()

        findViewById<ImageButton>(R.id.fabAnswerCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabDenyCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabEndCall).setOnClickListener(this)


        call_type = intent.getStringExtra("fake_call")


        if(call_type == "scheduled"){
            val call_id = intent.getStringExtra("call_id")
            var call_details =  db.getScheduledCall(call_id)
            findViewById<TextView>(R.id.tvContactNumber).setText(call_details.number)
            val call_name = call_details.name
            val call_photo = call_details.image
            findViewById<TextView>(R.id.tvContactName).setText(call_name)
            audioPath = call_details.audioPath
            // "no_photo" marks a call without an image. Otherwise the image view is shown and the
            // text is shifted aside before Glide loads the photo URI into it.
            if(call_photo != "no_photo"){
                setContactImage()
                Glide.with(this)
                    .load(Uri.parse(call_photo))
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById(R.id.imgContactImage))
            }

        }



    }

    lateinit var mp: MediaPlayer
    lateinit var mpAudio: MediaPlayer
    lateinit var chronometer: Chronometer
    lateinit var v: Vibrator
    lateinit var pref: SharedPreferences
    lateinit var db: CallHistoryDBOpenHelper
    /**
     * Set by every button, so the ring timer's onFinish leaves an answered or denied call alone
     * instead of finishing it.
     */
    var callHandled = false


    private fun setCallData() {
        mp = MediaPlayer()
        val ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        // The device's default ringtone is only a fallback for the stored preference. If neither
        // exists, the URI is empty and the ringing block is skipped, although vibration below can
        // still start.
        val uri = if (ringtoneUri != null) {
            pref.getString("pref_call_ring_uri", ringtoneUri.toString())!!
        } else {
            pref.getString("pref_call_ring_uri", "")!!
        }
        if (uri != "") {
            val ringTime: Long = pref.getLong("pref_call_ring_time", 15000)
            val ringingVolume: Float = pref.getInt("pref_ring_volume", 5).toFloat()
            // Maps the stored 0–99 level onto a logarithmic player volume: 5 gives 1 − ln 95 / ln
            // 100 ≈ 0.011, 50 gives about 0.15 and 99 gives 1.
            val volume = (1 - ln(100 - ringingVolume) / ln(100f)).toFloat()
            mp.setVolume(volume, volume)
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // If RingtoneManager cannot resolve the URI, or setDataSource throws IOException, the
            // bundled R.raw.ringitel plays instead.
            val ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri))
            if (ringtone != null) {
                try {
                    mp.setDataSource(this, Uri.parse(uri))
                } catch (e: IOException) {
                    mp.setDataSource(this, Uri.parse("android.resource://$packageName/" + R.raw.ringitel))
                }
            } else {
                mp.setDataSource(this, Uri.parse("android.resource://$packageName/" + R.raw.ringitel))
            }
            mp.isLooping = true
            // With sound turned off the player still runs muted, so the ring time and the timer
            // behave the same.
            if (!pref.getBoolean("pref_call_option_sound", true)) {
                mp.setVolume(0f, 0f)
            }
            mp.prepare()
            mp.start()
            // Ends the call screen if it is not answered within the ring time
            object: CountDownTimer(ringTime, ringTime) {
                // The interval equals the total, so this runs once after ringTime milliseconds and
                // onTick has nothing to do.
                override fun onFinish() {
                    if (!callHandled) {
                        finish()
                        mp.stop()
                        if (v.hasVibrator()) {
                            v.cancel()
                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }.start()
        }
        if (pref.getBoolean("pref_call_vibrate_sound", false)) {
            // The pattern alternates off and on durations starting with off (0 off, 100 on, 200
            // off, 300 on, 400 off). Repeat index 0 loops it until v.cancel() is called.
            val pattern = longArrayOf(0, 100, 200, 300, 400)
            v.vibrate(pattern, 0)
        }
    }

    /**
     * Returns the DATA column of the first row for the content URI, or null if the query itself
     * returns null.
     */
    private fun getPath(contentUri: Uri): Any? {
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(contentUri, filePathColumn, null, null, null) ?: return null
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
        cursor.moveToFirst()
        val imgDecodableString = cursor.getString(columnIndex)
        cursor.close()
        return imgDecodableString
    }

    fun showOverLockScreen() {

        // Lets the window extend past the screen decorations.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)



    }

    /**
     * Shows the photo and sets a horizontal bias of 0.10 on the name and number. The chronometer
     * receives the number's own layout params object, so it takes the same constraints.
     */
    private fun setContactImage() {
        findViewById<CircleImageView>(R.id.imgContactImage).visibility= View.VISIBLE
        val tvName = findViewById<TextView>(R.id.tvContactName)
        val lp = tvName.layoutParams as ConstraintLayout.LayoutParams
        lp.horizontalBias = 0.10f
        findViewById<TextView>(R.id.tvContactName).layoutParams = lp
        val tvNumber = findViewById<TextView>(R.id.tvContactNumber)
        val lp2 = tvNumber.layoutParams as ConstraintLayout.LayoutParams
        lp2.horizontalBias = 0.10f
        findViewById<TextView>(R.id.tvContactNumber).layoutParams = lp2
        findViewById<Chronometer>(R.id.chronometerDuration).layoutParams = lp2
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.fabAnswerCall -> {
                // Set before stopping so the ring timer cannot finish the activity once the call
                // is answered.
                callHandled = true
                mp.stop()
                if (v.hasVibrator()) {
                    v.cancel()
                }
                if(audioPath != "none")
                {
                    try
                    {
                        // The stored audio path is parsed as a URI; IOException is swallowed, so
                        // the call continues silently if it cannot be loaded.
                        mpAudio.setDataSource(this, Uri.parse(audioPath))
                        mpAudio.setVolume(0.1f, 0.1f)
                        mpAudio.prepare()
                        mpAudio.start()
                    } catch (e: IOException) {
                    }
                    // Reset so that the end button, back press or talk-time tick releases mpAudio
                    // exactly once.
                    isReleased = false
                }

                findViewById<ConstraintLayout>(R.id.ltCallIncomingButtons).visibility = View.GONE
                findViewById<TextView>(R.id.tvContactNumber).visibility = View.INVISIBLE
                findViewById<Chronometer>(R.id.chronometerDuration).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.ltPhoneAnswering).visibility = View.VISIBLE
                chronometer = findViewById(R.id.chronometerDuration)
                // Starting from now makes the text count up from 00:00, which onChronometerTick
                // compares against.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                chronometer.onChronometerTickListener = this

            }
            R.id.fabDenyCall -> {
                callHandled = true
                if (v.hasVibrator()) {
                    v.cancel()
                }
                mp.stop()
                finish()
            }
            R.id.fabEndCall -> {
                callHandled = true
                // Stops and releases the call audio only if no other path has already released it.
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                mp.stop()
                finish()
            }
        }
    }

    /**
     * Stops ringing, releases the call audio once and cancels vibration before the default back
     * handling closes the screen.
     */
    override fun onBackPressed() {
        mp.stop()
        if (!isReleased) {
            if (mpAudio.isPlaying) {
                mpAudio.stop()
            }
            mpAudio.release()
            isReleased = true
        }
        if (v.hasVibrator()) {
            v.cancel()
        }
        super.onBackPressed()
    }

    override fun onChronometerTick(chrono: Chronometer) {
        // Talk time in seconds, with 180 as the default.
        val talkTime = pref.getInt("pref_call_talk_time", 180)
        // Below 60 seconds the expected text is "00:SS"; for example, 45 ends the call when the
        // display shows "00:45".
        if (talkTime >= 60) {
            // Ends the call once the chronometer's MM:SS text reaches the talk time: 180 gives
            // "03:00" and 150 gives "02:30".
            if (chrono.text.toString() == "%02d:%02d".format(talkTime / 60, talkTime % 60)) {
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()
            }
        }else
            if (chrono.text.toString() == "00:%02d".format(talkTime))
            {
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()
            }
    }


    /**
     * A scheduled call closes every activity in the task's affinity; any other call type closes
     * only this screen.
     */
    fun finishA(){
        if(call_type == "scheduled"){
            finishAffinity()
        }else{
            finish()
        }
    }
}
