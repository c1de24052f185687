/*
 * Shows a full-screen fake incoming call over the lock screen, rings and optionally vibrates, and
 * lets the user swipe a phone icon to answer or reject. onCreate sets up shared state, then calls
 * setCallData to start the ringtone and a ring timeout. For "scheduled" calls it also fills in the
 * name, number and photo from the database row. Answering stops the ring and calls
 * initOnGoingCall, which plays the stored audio and runs a chronometer that onChronometerTick
 * watches to end the call. The players, preferences, vibrator and database sit in the companion
 * object, so every instance shares them, and isReleased records whether mpAudio has been released.
 */
package com.solririo.app.fakecall

import android.annotation.SuppressLint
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
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.IOException

import kotlin.math.abs

/**
 * The activity is its own listener: click for ivPhone and fabEndCall, touch for the phone icon and
 * both action buttons, and tick for the call chronometer.
 */
class AndroidNougatCallActivity : AppCompatActivity(),
    View.OnClickListener, View.OnTouchListener, Chronometer.OnChronometerTickListener {

    lateinit var ivAnimation: ImageView
    lateinit var animCallStatusPulse: Animation
    lateinit var chronometer: Chronometer
    lateinit var ivHoldCall: ImageView
    // Set once this call is answered or denied, so its own ring timer leaves it open.
    var callHandled = false
    /**
     * Stays "none" unless a scheduled call supplies a path, and initOnGoingCall skips playback
     * while it is "none".
     */
    var audioPath: String = "none"
    /**
     * X position of the last ACTION_DOWN on the phone icon, in that view's coordinates, compared
     * against the ACTION_UP position.
     */
    var downX = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_android_nougat_call)
        Log.d("AlarmReceiver", "nougat")

        // A new player replaces the shared companion one on each onCreate, so isReleased only
        // describes the latest instance.
        mpAudio = MediaPlayer()
        // Every preference below is read from this "fake_data" file.
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        showOverLockScreen()
        db = CallHistoryDBOpenHelper(this)

        // Must run after pref and v are assigned above, because it reads preferences and may start
        // vibrating.
        setCallData()

        ivAnimation = findViewById(R.id.ivRingAnimation)
        animCallStatusPulse = AnimationUtils.loadAnimation(this@AndroidNougatCallActivity, R.anim.call_pulse_anim)
        var animCallStatusPulseBottom = AnimationUtils.loadAnimation(this@AndroidNougatCallActivity, R.anim.call_anim_in_bottom)
        ivAnimation.startAnimation(animCallStatusPulse)

        // The two animations restart each other when they end, so the icon alternates pulse and
        // slide-in endlessly until clearAnimation is called.
        animCallStatusPulse.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(p0: Animation?) {
            }
            override fun onAnimationEnd(p0: Animation?) {
                ivAnimation.startAnimation(animCallStatusPulseBottom)
            }
            override fun onAnimationStart(p0: Animation?) {
            }
        })
        animCallStatusPulseBottom.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(p0: Animation?) {
            }
            override fun onAnimationEnd(p0: Animation?) {
                ivAnimation.startAnimation(animCallStatusPulse)
            }
            override fun onAnimationStart(p0: Animation?) {
            }
        })

        findViewById<ImageView>(R.id.ivPhone).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnReject).setOnTouchListener(this)
        findViewById<ImageView>(R.id.btnAnswer).setOnTouchListener(this)
        findViewById<ImageView>(R.id.ivPhone).setOnTouchListener(this)
        findViewById<ImageButton>(R.id.fabEndCall).setOnClickListener(this)

        // Throws if the launching intent lacks the "fake_call" extra.
        call_type = intent.getStringExtra("fake_call")!!

        if (call_type == "scheduled") {
            val call_id = intent.getStringExtra("call_id")!!
            val callDetails = db.getScheduledCall(call_id)
            val number = callDetails.number
            val name = callDetails.name
            audioPath = callDetails.audioPath
            val image = callDetails.image
            // "no_photo" means no image, so the default avatar stays visible.
            if (image != "no_photo") {
                findViewById<ImageView>(R.id.ivDefaultAvatar).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imgContactImage).visibility = View.VISIBLE
                // Glide shows a half-size thumbnail first and caches both the original and the
                // transformed image on disk.
                Glide.with(this)
                    .load(Uri.parse(image))
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<ImageView>(R.id.imgContactImage))
            }
            findViewById<TextView>(R.id.tvContactName).text = name
            findViewById<TextView>(R.id.tvContactNumber).text = number
        }
    }

    private fun setCallData() {

        mp = MediaPlayer()
        // May be null when no default ringtone is set.
        var sound: Uri? = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)

        // A saved pref_call_ring_uri wins; without one the system ringtone is used, or an empty
        // string if there is none.
        if (sound != null) {
            sound = Uri.parse(pref.getString("pref_call_ring_uri", sound.toString())!!)
        } else {
            sound = Uri.parse(pref.getString("pref_call_ring_uri", "")!!)
        }

        // An empty URI skips the ringtone and the ring timeout entirely; vibration below is still
        // decided on its own.
        if (sound.toString() != "") {
            // Ring duration in milliseconds, 15000 by default.
            val ringTime = pref.getLong("pref_call_ring_time", 15 * 1000)
            val volume = pref.getInt("pref_ring_volume", 5).toFloat()
            // Maps the 0–100 setting onto a logarithmic curve so low settings stay quiet: 5 gives
            // 1 − ln95/ln100 ≈ 0.011, 50 gives ≈ 0.15 and 90 gives 0.5.
            val volumeNew = 1 - (Math.log((100-volume).toDouble())/Math.log(100.toDouble()))

            mp.setVolume(volumeNew.toFloat(), volumeNew.toFloat())
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)

            // A null ringtone means the URI cannot be resolved, so the bundled set_vibration
            // resource is played instead.
            var ring = RingtoneManager.getRingtone(this, sound)

            if (ring != null) {
                try {
                    mp.setDataSource(this, sound)
                } catch (e: IOException) {
                    sound = Uri.parse("android.resource://" + packageName + "/" + R.raw.set_vibration)
                    mp.setDataSource(this, sound)
                }
            } else {
                mp.setDataSource(this, Uri.parse("android.resource://" + packageName + "/" + R.raw.set_vibration))
            }

            // Looping keeps the ring going until the timeout or a swipe stops it.
            mp.isLooping = true

            // With sound off the player still runs at zero volume, so the timeout logic is
            // unchanged.
            if (!pref.getBoolean("pref_call_option_sound", true)) {
                mp.setVolume(0.0f,0.0f)
            }

            // prepare is synchronous and must come before start.
            mp.prepare()
            mp.start()

            @SuppressLint("StaticFieldLeak")
            object : CountDownTimer(ringTime, ringTime) {
                override fun onTick(p0: Long) {

                }
                override fun onFinish() {
                    // callHandled becomes true once the user swipes, so the timeout never closes an
                    // answered or rejected call.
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

        if(pref.getBoolean("pref_call_vibrate_sound", false)) {
            // Delays alternate off and on in milliseconds; repeat index 0 loops the whole pattern
            // until cancel.
            var pattern: LongArray = longArrayOf(0, 100, 200, 300, 400)
            v.vibrate(pattern, 0)
        }

    }

    @Suppress("DEPRECATION")
    private fun getPath(uri: Uri): Any? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null) ?: return null
        val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s: String? = cursor.getString(column_index)
        cursor.close()
        return s
    }

    fun showOverLockScreen() {
        // The window fills the whole screen, shows over and dismisses the keyguard, and turns the
        // screen on and keeps it on.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    companion object {
        /**
         * True after mpAudio has been stopped and released, guarding against a second release;
         * initOnGoingCall resets it to false.
         */
        var isReleased = false
        /**
         * These are assigned in onCreate; reading any of them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var db: CallHistoryDBOpenHelper
        lateinit var mp: MediaPlayer
        lateinit var mpAudio: MediaPlayer
        lateinit var pref: SharedPreferences
        lateinit var v: Vibrator
        lateinit var call_type: String
        private var PREFS_NAME = "fake_data"
    }
    override fun onClick(view: View) {

        if (view.id == R.id.fabEndCall) {
            // mpAudio is stopped and released only while it is playing; a finished or
            // never-started player is left as is.
            if (!isReleased) {
                if (mpAudio.isPlaying) {
                    mpAudio.stop()
                    mpAudio.release()
                    isReleased = true
                }
            }
            if (v.hasVibrator()) {
                v.cancel()
            }
            finish()
        }

    }

    override fun onBackPressed() {

        // mp is always created in setCallData, so stopping it is valid even when no ringtone was
        // configured.
        mp.stop()

        if (!isReleased) {
            if (mpAudio.isPlaying) {
                mpAudio.stop()
                mpAudio.release()
                isReleased = true
            }
        }
        if (v.hasVibrator()) {
            v.cancel()
        }

        super.onBackPressed()

    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {

        when(view.id) {

            R.id.btnReject -> {
            }
            R.id.btnAnswer -> {
            }
            R.id.ivPhone -> {

                // Any touch on the icon, including the first ACTION_DOWN, hides it and shows the
                // answer and reject targets.
                findViewById<ImageView>(R.id.ivPhone).visibility = View.GONE
                ivAnimation.clearAnimation()
                ivAnimation.visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layoutPhoneActions).visibility = View.VISIBLE

                when (event.action) {

                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                    }
                    MotionEvent.ACTION_UP -> {
                        val x = event.x
                        // Measured from where the touch went down. Releasing more than 150 px to
                        // the right answers, more than 150 px to the left rejects, and anything
                        // closer restores the ringing state.
                        if (abs(x - downX) > 150) {

                            // Vibration stops for both answer and reject.
                            if (v.hasVibrator()) {
                                v.cancel()
                            }

                            callHandled = true
                            if (x > downX) {
                                findViewById<ImageView>(R.id.btnAnswer).
                                    background = resources.getDrawable(R.drawable.bg_answer_android7)
                                findViewById<ImageView>(R.id.btnAnswer).
                                    setColorFilter(resources.getColor(R.color.colorWhite))
                                mp.stop()
                                // Answering leaves the screen open and switches it to the in-call
                                // layout.
                                initOnGoingCall()
                            } else {
                                findViewById<ImageView>(R.id.btnReject).
                                    background = resources.getDrawable(R.drawable.bg_reject_android7)
                                findViewById<ImageView>(R.id.btnReject).
                                    setColorFilter(resources.getColor(R.color.colorWhite))
                                mp.stop()
                                // Rejecting closes the screen without touching mpAudio, which has
                                // not started yet.
                                finish()
                            }
                        } else {
                            // A short swipe brings back the icon and its pulse animation.
                            findViewById<ImageView>(R.id.ivPhone).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.layoutPhoneActions).visibility = View.GONE
                            ivAnimation.startAnimation(animCallStatusPulse)
                        }
                    }

                }
            }
        }

        // The activity's touch result is returned for every view, so the view's own handling,
        // including its click listener, still runs when that result is false.
        return super.onTouchEvent(event)
    }
    private fun initOnGoingCall() {

        // Playback runs only for scheduled calls with a stored path; an IOException is ignored and
        // the in-call screen still appears.
        if (audioPath != "none") {
            try {
                mpAudio.setDataSource(this, Uri.parse(audioPath))
                mpAudio.setVolume(0.1f, 0.1f)
                mpAudio.prepare()
                mpAudio.start()
            } catch (e: IOException) {

            }
            // Set even when playback failed, so the end-call paths will check mpAudio again.
            isReleased = false
        }
        findViewById<ConstraintLayout>(R.id.layoutPhoneActions).visibility = View.GONE
        findViewById<ImageButton>(R.id.fabEndCall).visibility = View.VISIBLE
        findViewById<Chronometer>(R.id.chronometerDuration).visibility = View.VISIBLE
        ivHoldCall = findViewById(R.id.btnHoldCall)
        ivHoldCall.visibility = View.VISIBLE
        chronometer = findViewById(R.id.chronometerDuration)
        // Starting from the current elapsed time makes the display begin at 00:00.
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        chronometer.onChronometerTickListener = this

    }
    /**
     * Ends the call when the display reaches the talk time. For example, 180 s matches "03:00", 90 s
     * matches "01:30" and 5 s matches "00:05".
     */
    override fun onChronometerTick(chronometer: Chronometer) {

        // Times under 60 s are compared in "00:ss" form, longer ones as minutes and seconds.
        if (pref.getInt("pref_call_talk_time", 180) >= 60) {
            val value = pref.getInt("pref_call_talk_time", 180) / 60
            if (chronometer.text.toString() == "%02d:%02d".format(value, pref.getInt("pref_call_talk_time", 180) % 60)) {
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                        mpAudio.release()
                        isReleased = true
                    }
                }
                finish()
            }
        } else {
            if (chronometer.text.toString() == "00:%02d".format(pref.getInt("pref_call_talk_time", 180))) {
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                        mpAudio.release()
                        isReleased = true
                    }
                }
                finish()
            }
        }

    }

    /**
     * Scheduled calls close every activity in the task affinity, while other calls close only this
     * screen.
     */
    fun finishA() {
        if (call_type == "scheduled") {
            finishAffinity()
        } else {
            finish()
        }
    }

}
