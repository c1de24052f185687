/*
 * Simulates an incoming phone call screen that rings, vibrates and animates its buttons until the
 * user answers, denies or the ring timer runs out. onCreate sets up the window, starts ringing
 * through setCallData, then wires the buttons and, for a "scheduled" call, fills name, number and
 * photo from CallHistoryDBOpenHelper. Answering stops the ring, starts a chronometer and may play
 * a recorded clip, and onChronometerTick ends the call once the shown time reaches the saved talk
 * time. callHandled keeps the ring timer from closing a handled call, and isReleased ensures the
 * clip player is released at most once across every exit path.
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
import android.util.Log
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

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

/**
 * Serves as its own click listener for the call buttons and as the tick listener for the
 * answered-call chronometer.
 */
class AndroidXiaomiCallActivity : AppCompatActivity(), View.OnClickListener, Chronometer.OnChronometerTickListener {

    lateinit var v: Vibrator
    /**
     * Ringtone player, created in setCallData and stopped by answer, deny, the ring timer and
     * back.
     */
    lateinit var mp: MediaPlayer
    lateinit var call_type: String
    lateinit var db: CallHistoryDBOpenHelper
    lateinit var chronometer: Chronometer
    private val PREFS_NAME = "fake_data"
    lateinit var pref: SharedPreferences
    /**
     * Set by each button; read only by the ring timer's onFinish.
     */
    var callHandled = false
    /**
     * "none" means no clip plays on answer; only a scheduled call replaces it.
     */
    var audioPath = "none"
    /**
     * Created once in onCreate so every exit path can query and release it even when no clip was
     * loaded.
     */
    lateinit var mpAudio: MediaPlayer
    /**
     * Guards mpAudio so that the end button, the talk-time tick and back release it only once
     * between them.
     */
    var isReleased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_android_xiaomi9_call)

        // Must exist before any click or back press, since those call isPlaying and release on it.
        mpAudio = MediaPlayer()

        db = CallHistoryDBOpenHelper(this)
        // pref and v must be assigned before setCallData, which reads ring preferences and may
        // start vibration.
        pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        showOverLockScreen();
        setCallData()

        val animCallStatusUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        val animCallStatusDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        val bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce)
        val bounceOtherAnim = AnimationUtils.loadAnimation(this, R.anim.bounce_other)
        val layoutButtons = findViewById<ConstraintLayout>(R.id.rlCallIncomingButtons)
        findViewById<ImageView>(R.id.iv_arrow_up).startAnimation(animCallStatusUp)
        findViewById<ImageButton>(R.id.fabAnswerCall).startAnimation(bounceAnim)
        findViewById<ImageButton>(R.id.fabDenyCall).startAnimation(bounceOtherAnim)
        // Deny and remind share one animation instance, so they bounce in step.
        findViewById<ImageButton>(R.id.fabRemind).startAnimation(bounceOtherAnim)
        // The up and down animations restart each other from their end listeners, so the arrow
        // moves up and down until the activity closes.
        animCallStatusUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageView>(R.id.iv_arrow_up).startAnimation(animCallStatusDown)
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        animCallStatusDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageView>(R.id.iv_arrow_up).startAnimation(animCallStatusUp)
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })

        // Only answer, deny and end call get listeners, so tapping remind does nothing here.
        findViewById<ImageButton>(R.id.fabAnswerCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabDenyCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabEndCallReceive).setOnClickListener(this)

        // Any value other than "scheduled" leaves the default name, number and photo from the
        // layout.
        call_type = intent.getStringExtra("fake_call")
        if (call_type == "scheduled") {
            val fake_call_id = intent.getStringExtra("call_id")
            val call_data = db.getScheduledCall(fake_call_id)
            val number = call_data.number
            val name = call_data.name
            var avatar_url = call_data.image
            audioPath = call_data.audioPath
            // "no_photo" marks a call without an image and keeps the layout's default avatar.
            if (avatar_url != "no_photo") {
                Glide.with(this).load(Uri.parse(avatar_url))
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<CircleImageView>(R.id.
                        imgContactImage))
            }
            Log.d("Fakedata", "name is " + name)
            findViewById<TextView>(R.id.tvContactName).text = name
            val tv_number = findViewById<TextView>(R.id.tvContactNumber)
            tv_number.text = number
        }
    }

    /**
     * The saved ringtone URI wins, otherwise the system default, otherwise "", and an empty URI
     * skips the ringing and the ring timer entirely while vibration can still start.
     */
    private fun setCallData() {
        mp = MediaPlayer()
        val defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        var ringtone_uri = if (defaultRingtoneUri != null) {
            pref.getString("pref_call_ring_uri", defaultRingtoneUri.toString())!!
        } else {
            pref.getString("pref_call_ring_uri", "")!!
        }
        if (ringtone_uri != "") {
            val ring_time = pref.getLong("pref_call_ring_time", 15000)
            val ring_volume = pref.getInt("pref_ring_volume", 5).toFloat()
            // Maps the 0 to 100 setting onto a log curve: 0 gives 0, 5 gives 1 - ln 95 / ln 100,
            // about 0.011, and 50 gives about 0.15.
            val logVolume = (1f - Math.log((100 - ring_volume).toDouble()) / Math.log(100.0)).toFloat()
            mp.setVolume(logVolume, logVolume)
            Log.d("RING1", "is " + ringtone_uri)
            // Plays on the media stream, so the device's media volume applies rather than the
            // ringer volume.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            val ring_uri = Uri.parse(ringtone_uri)
            // A null ringtone means the URI no longer resolves, so the bundled default sound is
            // used instead.
            val ringtone = RingtoneManager.getRingtone(this, ring_uri)
            if (ringtone != null) {
                try {
                    mp.setDataSource(this, ring_uri)
                } catch (e: IOException) {
                    // A URI that resolves but cannot be opened also falls back to the bundled
                    // sound.
                    val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.android_default_call)
                    mp.setDataSource(this, uri)
                }
            } else {
                mp.setDataSource(this, Uri.parse("android.resource://" + packageName + "/" + R.raw.android_default_call))
            }
            // Looping keeps the ring going until answer, deny, back or the timer stops it.
            mp.isLooping = true
            // With sound off the player still runs muted, so the timer and the stop calls work the
            // same way.
            if (!pref.getBoolean("pref_call_option_sound", true))
                mp.setVolume(0.0f, 0.0f)
            mp.prepare()
            mp.start()
            // Tick interval equals the total time, so onFinish fires once after ring_time ms
            // (15000 by default, 15 s). The callHandled check keeps it from closing a call that was
            // already answered or denied.
            object : CountDownTimer(ring_time, ring_time) {
                override fun onFinish() {
                    if (!callHandled) {
                        finish()
                        mp.stop()
                        if (v.hasVibrator())
                            v.cancel()
                    }
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }.start()

        }
        // Pattern is wait 0, buzz 100, pause 200, buzz 300, pause 400 ms, and repeat index 0 loops
        // it until a cancel.
        if (pref.getBoolean("pref_call_vibrate_sound", false)) {
            val pattern = longArrayOf(0, 100, 200, 300, 400)
            v.vibrate(pattern, 0)
        }
    }


    /**
     * Returns the first row's DATA column for the URI, or null when the resolver gives no cursor.
     */
    private fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)
                ?: return null
        val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val s: String? = cursor.getString(column_index)
        cursor.close()
        return s
    }

    // Lets the call screen show over the lock screen and wake the display
    fun showOverLockScreen() {
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Answer keeps the activity open in talking mode, whereas deny and end call both close it.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.fabAnswerCall -> {
                // Marked first so a ring timer firing later leaves the answered call open.
                callHandled = true
                mp.stop()
                if (this.v.hasVibrator())
                    this.v.cancel()
                findViewById<ConstraintLayout>(R.id.rlCallIncomingButtons).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.rlPhoneAnswering).visibility = View.VISIBLE
                chronometer = findViewById<Chronometer>(R.id.chronometerDuration)
                chronometer.visibility = View.VISIBLE
                // Basing on the current time makes the display start at 00:00, which
                // onChronometerTick compares against.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                chronometer.onChronometerTickListener = this
                if (audioPath != "none") {
                    // reset returns the player to idle so setDataSource is allowed.
                    mpAudio.reset()
                    try {
                        mpAudio.setDataSource(this, Uri.parse(audioPath))
                        mpAudio.setVolume(0.1f, 0.1f)
                        mpAudio.prepare()
                        mpAudio.start()
                    } catch (e: IOException) {
                    }
                    // Marks the player as needing release once the call ends.
                    isReleased = false
                }
            }
            // Deny leaves mpAudio untouched because no clip has started yet.
            R.id.fabDenyCall -> {
                callHandled = true
                mp.stop()
                if (this.v.hasVibrator())
                    this.v.cancel()
                finish()
            }
            // The ring was already stopped on answer, so only vibration and the clip player are
            // cleaned up.
            R.id.fabEndCallReceive -> {
                if (this.v.hasVibrator())
                    this.v.cancel()
                if (!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                callHandled = true
                finish()
            }
        }
    }

    /**
     * Runs every second after answer and checks the display text for equality, so finish happens
     * on the one tick that matches.
     */
    override fun onChronometerTick(chronometer: Chronometer) {
        // Compares with the "MM:SS" display: 180 matches "03:00", 150 matches "02:30", 45 matches
        // "00:45" and 5 matches "00:05".
        val talkTime = pref.getInt("pref_call_talk_time", 180)
        if (talkTime >= 60) {
            val minutes = talkTime / 60
            if (chronometer.text.toString() == "%02d:%02d".format(minutes, talkTime % 60)) {
                // Same release guard as the end button and back, so whichever runs first frees the
                // player.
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
            // Under a minute the minutes part is always "00", so only the seconds are formatted.
            if (chronometer.text.toString() == "00:%02d".format(talkTime)) {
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
     * Stops the ring and vibration and frees the clip player before the default back action closes
     * the screen.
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
        if (v.hasVibrator())
            v.cancel()
        super.onBackPressed()
    }

    /**
     * A scheduled call closes every activity in the task affinity, while any other type closes
     * only this screen.
     */
    fun finishA() {
        if (call_type == "scheduled") finishAffinity()
        else finish()
    }
}
