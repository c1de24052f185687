/*
 * Shows a full-screen fake incoming call over the lock screen, rings and vibrates from stored
 * preferences, and lets the user slide to answer or tap to decline. onCreate prepares the window,
 * the ringtone player and the vibrator, then fills caller details from the call history database
 * for scheduled calls. A slide past a width threshold switches to the answered layout, optionally
 * plays a recorded audio clip and starts a chronometer whose ticks end the call at the configured
 * talk time. The flags callHandled and isReleased are shared between the unanswered-ring timer,
 * the touch, click and back handlers and the tick handler, so the call ends once and the audio
 * player is released once.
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
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.Chronometer

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

import kotlinx.android.synthetic.main.activity_ios_call_slide.*

class IosCallSlideActivity : AppCompatActivity(), View.OnClickListener, Chronometer.OnChronometerTickListener, View.OnTouchListener {
    lateinit var pref: SharedPreferences
    lateinit var v: Vibrator
    lateinit var chronometer: Chronometer
    lateinit var mp: MediaPlayer
    lateinit var mpAudio: MediaPlayer
    // Set once the call is answered or declined, so the ring timer's onFinish does not close the
    // screen afterwards.
    var callHandled: Boolean = false

    var screenWidth = 0
    var screenHeight = 0
    lateinit var db: CallHistoryDBOpenHelper
    private val PREFS_NAME = "fake_data"
    lateinit var call_type: String
    var audioPath = "none"
    // Horizontal touch position in pixels that counts as a completed slide; onCreate lowers it to
    // 400 on screens 800 px wide or narrower.
    var slideWidth = 600
    // Guards mpAudio so that stop and release run at most once across onClick, onBackPressed and
    // onChronometerTick.
    var isReleased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ios_call_slide)

        showOverLockScreen()

        mpAudio = MediaPlayer()
        db = CallHistoryDBOpenHelper(this)
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Must run after pref and v are assigned, because setCallData reads preferences and may
        // start vibration.
        setCallData()

        fabDenyCall.setOnClickListener(this)
        fabEndCall.setOnClickListener(this)

        call_type = intent.getStringExtra("fake_call")

        if (call_type == "scheduled") {
            val call_id = intent.getStringExtra("call_id")

            val sc = db.getScheduledCall(call_id)

            tvContactNumber.text = sc.number
            val contact_name = sc.name
            val image = sc.image

            tvContactName.text = contact_name

            audioPath = sc.audioPath

            // The value "no_photo" marks a scheduled call without an image, so the default layout
            // without a picture is kept.
            if (image != "no_photo") {
                setContactImage()

                val uri = Uri.parse(image)
                Glide
                        .with(this)
                        .load(uri)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<CircleImageView>(R.id.imgContactImage))
            }
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        if (screenWidth <= 800) {
            slideWidth = 400
        }
        btnSlideToAnswer.setOnTouchListener(this)


    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        //v is null in some cases
        if(v !=null){
            val eventaction = event?.action

            if (event != null && eventaction == MotionEvent.ACTION_MOVE) {

                // A zero-duration translation from the finger's x to the background's x redraws
                // the button under the finger on each move event.
                val aTran = TranslateAnimation(
                        event.x, bg_slide_to_answer.x, 0f, 0f
                )
                aTran.duration = 0
                v.startAnimation(aTran)
                Log.d("ACTION_MOVE", " ${event.x}")

                // Example: on a 720 px wide screen slideWidth is 400, so a move reaching x = 410
                // answers the call.
                if(event.x >= slideWidth){
                    v.clearAnimation()
                    callHandled = true
                    mp.stop()
                    // stop vibration
                    if (this.v.hasVibrator()) {
                        this.v.cancel()
                    }
                    if (audioPath != "none") {
                        // reset returns the player to the idle state, which setDataSource
                        // requires.
                        mpAudio.reset()

                        try {
                            mpAudio.setDataSource(this, Uri.parse(audioPath))

                            mpAudio.setVolume(0.1f, 0.1f)

                            mpAudio.prepare()

                            mpAudio.start()
                        } catch (e: IOException) {
                        }

                        // If setDataSource or prepare throws an IOException, nothing plays but the
                        // answered layout still appears.
                        isReleased = false

                    }

                    rlCallIncomingButtons.setVisibility(View.GONE)
                    ltPhoneAnswering.setVisibility(View.VISIBLE)

                    tvContactNumber.visibility = View.INVISIBLE
                    chronometerDuration.visibility = View.VISIBLE

                    chronometer = chronometerDuration
                    // Starting from the current elapsed time makes the chronometer count the talk
                    // time from zero.
                    chronometer.base = SystemClock.elapsedRealtime()
                    chronometer.start()

                    // Listener triggered when time changes on the Chronometer widget
                    chronometer.onChronometerTickListener = this

                }
            }
        }

        return true
    }


    private fun setCallData() {

        mp = MediaPlayer()

        val ctx = this

        //get system ringtone if nothing set
        val defRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)

        val _call_ring_uri: String
        if (defRingtoneUri != null) {
            // A ringtone stored in preferences wins, and the system default ringtone is only the
            // fallback. With neither, the empty string skips ringing entirely.
            _call_ring_uri = pref.getString("pref_call_ring_uri", defRingtoneUri.toString())!!
        } else {
            _call_ring_uri = pref.getString("pref_call_ring_uri", "")!!
        }

        if (_call_ring_uri != "") {
            val _call_ring_time = pref.getLong("pref_call_ring_time", 15000)
            val _ring_volume = pref.getInt("pref_ring_volume", 5).toFloat()
            // Maps the 0–100 volume setting onto a log curve: 0 gives 1 − 1 = 0, the default 5
            // gives 1 − ln 95 / ln 100 ≈ 0.011, 50 gives ≈ 0.15 and 99 gives 1.
            val logVolume = 1 - Math.log((100 - _ring_volume).toDouble()) / Math.log(100.0)
            mp.setVolume(logVolume.toFloat(), logVolume.toFloat())
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)

            val ringtoneUri = Uri.parse(_call_ring_uri)

            // it should check if ringtone exists.
            val ringtone = RingtoneManager.getRingtone(ctx, ringtoneUri)

            // getRingtone returns null when the URI cannot be resolved, and then the bundled
            // default call sound is used instead.
            if (ringtone != null) {
                //user selected ringtone is not deleted or moved if exists
                try {
                    mp.setDataSource(this, ringtoneUri)
                } catch (e1: IOException) {
                    //set default call sound
                    val defSound = "android.resource://" + packageName + "/" + R.raw.android_default_call
                    mp.setDataSource(ctx, Uri.parse(defSound))
                }

            } else {
                mp.setDataSource(ctx, Uri.parse("android.resource://" + packageName + "/" + R.raw.android_default_call))
            }

            mp.isLooping = true

            // When sound is switched off the player still loops silently, so the ring timer and
            // the stop calls behave the same.
            if (!pref.getBoolean("pref_call_option_sound", true)) {
                // no sound selected, so mute sound
                mp.setVolume(0f, 0f)
            }

            mp.prepare()

            mp.start()


            // The interval equals the total time, so the timer just fires onFinish once after the
            // ring time (default 15000 ms). If nothing has handled the call by then, the screen
            // closes and ringing and vibration stop.
            object : CountDownTimer(_call_ring_time, _call_ring_time) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    if (!callHandled) {
                        finish()
                        mp.stop()
                        // stop vibration
                        if (v.hasVibrator()) {
                            v.cancel()
                        }
                    }
                }
            }.start()
        }

        //vibration
        val _call_option_vibrate = pref.getBoolean("pref_call_vibrate_sound", false)
        if (_call_option_vibrate) {
            val pattern = longArrayOf(0, 100, 200, 300, 400)
            // The pattern alternates off and on durations in milliseconds: wait 0, buzz 100, pause
            // 200, buzz 300, pause 400. Repeat index 0 loops it until cancel.
            v.vibrate(pattern, 0)
        }
    }

    private fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Returns the DATA column of the first row, or null when the resolver gives no cursor.
        val cursor = contentResolver.query(uri, projection, null, null, null) ?: return null
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s = cursor.getString(column_index)
        cursor.close()
        return s
    }

    fun showOverLockScreen() {
        // These window flags let the call screen draw over the keyguard, dismiss it, wake the
        // display and keep it on while the activity is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    private fun setContactImage() {
        imgContactImage.setVisibility(View.VISIBLE)
        // A horizontal bias of 0.1 pushes the name and number toward the left, leaving room for
        // the contact picture.
        var params = tvContactName.getLayoutParams() as ConstraintLayout.LayoutParams
        params.horizontalBias = 0.1f
        tvContactName.setLayoutParams(params)

        params = tvContactNumber.getLayoutParams() as ConstraintLayout.LayoutParams
        params.horizontalBias = 0.1f
        tvContactNumber.setLayoutParams(params)

        // The chronometer receives the number's layout params, so it takes the same position as
        // the number it replaces after answering.
        chronometerDuration.setLayoutParams(params)
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.fabDenyCall, R.id.fabEndCall -> {
                callHandled = true
                // A released MediaPlayer cannot be stopped or released again, so the flag skips
                // this block once it has run.
                if(!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                // Ringing and vibration are stopped before finish in every path, so they do not
                // continue after the screen closes.
                mp.stop()
                if (this.v.hasVibrator()) {
                    this.v.cancel()
                }
                finish()
            }
        }
    }

    override fun onBackPressed() {
        mp.stop()
        if(!isReleased) {
            if (mpAudio.isPlaying) {
                mpAudio.stop()
            }
            mpAudio.release()
            isReleased = true
        }
        // stop vibration
        if (v!!.hasVibrator()) {
            v!!.cancel()
        }

        super.onBackPressed()
    }

    // Ends the call when the chronometer text reaches the talk time from preferences (default 180
    // s): 180 gives "03:00", 150 gives "02:30", 45 gives "00:45" and 5 gives "00:05".
    override fun onChronometerTick(chronometer: Chronometer) {

        // The talk time is read again on every tick, which happens about once a second.
        val _call_option_talk_time = pref.getInt("pref_call_talk_time", 180)
        if (_call_option_talk_time >= 60) {
            val minutes = _call_option_talk_time / 60
            if (chronometer.text.toString() == "%02d:%02d".format(minutes, _call_option_talk_time % 60)) {
                // Only the answer audio is released here, because the ringtone player was already
                // stopped when the call was answered.
                if(!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()

            }
        } else {
            // in seconds
            if (chronometer.text.toString() == "00:%02d".format(_call_option_talk_time)) {
                if(!isReleased) {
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



    fun finishA() {
        // A scheduled call closes every activity in the task affinity, while other calls close
        // only this screen.
        if (call_type == "scheduled") {
            finishAffinity()
        } else {
            finish()
        }
    }

}
