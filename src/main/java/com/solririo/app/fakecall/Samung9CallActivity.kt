/*
 * Shows a full-screen fake incoming call over the lock screen, with a looping ringtone and
 * optional vibration that run until the user answers, declines or presses back, or until a timeout
 * fires. onCreate sets the window flags and starts the ringtone through setCallData, then fills in
 * name, number and photo from a stored call when the intent marks it as scheduled. Answering stops
 * the ring, may play a recorded audio file, swaps the incoming view for an in-call view and starts
 * a chronometer whose ticks end the call at the configured talk time. callHandled and isReleased
 * are shared flags: the first silences the timeout and the second stops mpAudio from being
 * released twice.
 */
package com.solririo.app.fakecall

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
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

class Samung9CallActivity : AppCompatActivity(), View.OnClickListener,
    Chronometer.OnChronometerTickListener {
    private val PREFS_NAME = "fake_data"

    /**
     * Set to true by all three buttons; the timeout's onFinish checks it so that a handled call is
     * not closed again by the timer.
     */
    var callHandled = false
    lateinit var pref: SharedPreferences
    lateinit var mp: MediaPlayer
    lateinit var mpAudio: MediaPlayer
    lateinit var chronometer: Chronometer
    /**
     * Becomes true right after mpAudio.release(). Every stop path checks it first, because calling
     * isPlaying or release on a released MediaPlayer throws IllegalStateException.
     */
    var isReleased = false
    /**
     * "none" means there is no recorded audio. Only the scheduled branch of onCreate replaces it,
     * so answering any other call plays nothing.
     */
    var audioPath = "none"
    /**
     * Read with !!, so a missing "fake_call" extra throws a NullPointerException in onCreate.
     */
    lateinit var call_type: String
    lateinit var db: CallHistoryDBOpenHelper
    lateinit var v: Vibrator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout3)
        showOverLockScreen()

        // Created empty here and given a data source only when the call is answered with an audio
        // path; the end paths may still release it unprepared.
        mpAudio = MediaPlayer()

        db = CallHistoryDBOpenHelper(this)
        pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        v = getSystemService(VIBRATOR_SERVICE) as Vibrator

        // Must run after pref and v are assigned, since it reads preferences and starts the
        // vibrator.
        setCallData()

        val anim_left = AnimationUtils.loadAnimation(this, R.anim.slide_left_infinitive)
        val anim_right = AnimationUtils.loadAnimation(this, R.anim.slide_right_infinitive)

        findViewById<ImageView>(R.id.arrow_right).startAnimation(anim_right)
        findViewById<ImageView>(R.id.arrow_left).startAnimation(anim_left)

        findViewById<ImageButton>(R.id.fabAnswerCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabDenyCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabEndCall).setOnClickListener(this)

        call_type = intent.getStringExtra("fake_call")!!

        if (call_type == "scheduled") {

            val call_id = intent.getStringExtra("call_id")

            // The call_id extra must be present; the stored row supplies the name, number, image
            // and audioPath.
            val call = db.getScheduledCall(call_id!!)

            val number = call.number
            val name = call.name
            val image = call.image
            audioPath = call.audioPath

            findViewById<TextView>(R.id.tvContactName).text = name
            findViewById<TextView>(R.id.tvContactNumber).text = number

            // "no_photo" leaves the image view as the layout set it; any other value is parsed as
            // a URI and loaded by Glide, with a half-size thumbnail shown first.
            if (image != "no_photo") {

                findViewById<CircleImageView>(R.id.imgContactImage).visibility = VISIBLE

                Glide.with(this)
                    .load(Uri.parse(image))
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<CircleImageView>(R.id.imgContactImage))

            }

        }
    }

    /**
     * Builds and starts the looping ringtone and a one-shot timeout, then starts vibration if it
     * is enabled. With no ringtone chosen, neither the player nor the timeout is started.
     */
    private fun setCallData() {
        mp = MediaPlayer()
        val current_ringtone_uri =
            RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        // A saved "pref_call_ring_uri" wins. Otherwise the system default ringtone is used, or ""
        // when the system has none, which skips the ringtone block.
        val selected_ringtone: String = current_ringtone_uri?.let {
            pref.getString("pref_call_ring_uri", it.toString())!!
        } ?: pref.getString("pref_call_ring_uri", "")!!

            if (selected_ringtone != "") {
                val time_len: Long = pref.getLong("pref_call_ring_time", 15000)
                val volume: Float = pref.getInt("pref_ring_volume", 5).toFloat()

                // Logarithmic gain: a volume of 5 gives 1 - ln 95 / ln 100 ≈ 0.011, 50 gives ≈
                // 0.15 and 99 gives 1.0, so low settings stay very quiet.
                val vol_norm =
                    (1 - Math.log((100 - volume).toDouble()) / Math.log(100.0)).toFloat()
                mp.setVolume(vol_norm, vol_norm)
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                val uri = Uri.parse(selected_ringtone)

                if (RingtoneManager.getRingtone(this, uri) == null) {

                    // file doesn't exist: the bundled ringtone plays
                    mp.setDataSource(this, Uri.parse("android.resource://" + packageName + "/" + R.raw.lou_d))
                } else {
                    try {
                        mp.setDataSource(this, uri)

                    } catch (exception: IOException) {
                        // A URI that resolves to a ringtone but cannot be opened falls back to the
                        // same bundled raw resource.
                        mp.setDataSource(
                            this,
                            Uri.parse("android.resource://" + packageName + "/" + R.raw.lou_d)
                        )
                    }
                }

                mp.isLooping = true
                // With sound switched off, the player still loops and the timeout still runs, but
                // at zero volume.
                if (!pref.getBoolean("pref_call_option_sound", true)) {
                    mp.setVolume(0f, 0f)
                }
                mp.prepare()
                mp.start()

                // Tick interval equals the total time, so only onFinish matters: after time_len
                // (15000 ms, or 15 s, by default) an unanswered call closes. Any button sets
                // callHandled first, so the timer does nothing after that.
                object : CountDownTimer(time_len, time_len) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        if (!callHandled) {
                            finish()
                            mp.stop()
                            if (v.hasVibrator()) {
                                v.cancel()
                            }
                        }
                    }
                }.start()
            }
            // Vibration does not depend on the ringtone. The pattern waits 0 ms, vibrates 100 ms,
            // pauses 200 ms, vibrates 300 ms and pauses 400 ms; repeat index 0 loops it until
            // cancel().
            if (pref.getBoolean("pref_call_vibrate_sound", false)) {
                val pattern =  longArrayOf(0 , 100 , 200 , 300 , 400 )
                v.vibrate( pattern, 0)
            }
    }

    /**
     * Returns the DATA column of the first row for the given content URI, or null when the
     * resolver gives no cursor; the cursor is closed before the value returns.
     */
    private fun getPath(uri: Uri): Any? {
        val projection =
            arrayOf(MediaStore.Images.Media.DATA)
        val cursor =
            contentResolver.query(uri, projection, null, null, null)
                ?: return null
        val columnIndex: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s = cursor.getString(columnIndex)
        cursor.close()
        return s
    }

    fun showOverLockScreen() {
        // NO_LIMITS lets the layout extend past the screen edges. The keyguard flags show the
        // activity over the lock screen, and the screen flags wake the device and keep it awake
        // while the activity is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.fabAnswerCall -> {
                callHandled = true
                mp.stop()
                if (this.v.hasVibrator()) {
                    this.v.cancel()
                }
                // A recorded clip plays at 0.1 gain. An IOException is swallowed, so the in-call
                // view still appears with no audio.
                if (audioPath != "none") {
                    try {
                        mpAudio.setDataSource(this, Uri.parse(audioPath))
                        mpAudio.setVolume(0.1f, 0.1f)
                        mpAudio.prepare()
                        mpAudio.start()
                    } catch (exception: IOException) {
                    }
                    isReleased = false
                }
                findViewById<TextView>(R.id.incoming_call).visibility = GONE
                findViewById<TextView>(R.id.cardview_send_message).visibility = GONE
                findViewById<ConstraintLayout>(R.id.rlCallIncomingButtons).visibility = INVISIBLE
                findViewById<RelativeLayout>(R.id.rlPhoneAnswering).visibility = VISIBLE
                findViewById<ImageButton>(R.id.fabEndCall).visibility = VISIBLE
                findViewById<Chronometer>(R.id.chronometerDuration).visibility = VISIBLE
                // The chronometer is bound only here, so onChronometerTick runs only after the
                // call has been answered.
                chronometer = findViewById(R.id.chronometerDuration)
                // Setting the base to the current elapsed time makes the display start at 00:00.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                chronometer.onChronometerTickListener = this
            }
            // Declining skips mpAudio entirely, since it has no data source unless the call was
            // answered.
            R.id.fabDenyCall -> {
                if (this.v.hasVibrator()) {
                    this.v.cancel()
                }
                callHandled = true
                mp.stop()
                finish()
            }
            R.id.fabEndCall -> {
                callHandled = true
                mp.stop()
                // mpAudio is released at most once, and stopped only when it is playing. isReleased keeps
                // end, back and timeout from releasing it twice.
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()
            }
            else -> {}
        }
    }

    override fun onChronometerTick(chronometer: Chronometer) {
        // Talk time is in seconds and defaults to 180. The chronometer text is compared on every
        // tick, and the call ends on the first tick that matches.
        val duration = pref.getInt("pref_call_talk_time", 180)
        if (duration >= 60) {
            val this_minute = duration / 60
            // Ends on an exact match: a talk time of 180 gives this_minute 3 and ends at "03:00",
            // while 90 ends at "01:30".
            if (chronometer.text.toString() == "%02d:%02d".format(this_minute, duration % 60)) {
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()
            }
        } else {
            // Under a minute the target is "00:" plus the seconds, so a talk time of 45 ends at
            // "00:45".
            if (chronometer.text.toString() == "00:%02d".format(duration)) {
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
    }

    /**
     * Stops the ringtone, releases mpAudio at most once and cancels vibration before the default
     * back handling closes the activity.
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
        if (this.v.hasVibrator()) {
            this.v.cancel()
        }
        super.onBackPressed()
    }

    /**
     * Scheduled calls close every activity below this one in the same affinity; other calls close
     * only this activity.
     */
    fun finishA() {
        if (call_type == "scheduled") {
            finishAffinity()
        } else {
            finish()
        }
    }

}
