/*
 * Shows a full-screen incoming call over the lock screen, rings and optionally vibrates according
 * to saved preferences, and lets the user answer, deny or end it. onCreate stores the database
 * helper, vibrator and preferences in the companion object before setCallData reads them. It then
 * wires the buttons, starts the looping hint animations and, for scheduled calls, fills in the
 * name, number, photo and audio path from the database. Answering stops the ring and vibration,
 * rearranges the layout and starts the chronometer and the recorded audio, and each tick checks
 * whether the talk time has been reached. The screen closes on deny, end, back, the talk-time
 * limit, or the ring timer if nothing was pressed.
 */
package com.solririo.app.fakecall

import android.content.ContentResolver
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
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import kotlinx.android.synthetic.main.activity_s7_marshmallow_incoming_call.*

import java.io.IOException

/**
 * Full-screen imitation of an incoming call. The call's own state is kept per screen; the players
 * and helpers live in the companion object, so they are shared by every launch.
 */
class SamsungCallActivity : AppCompatActivity(), View.OnClickListener, Chronometer.OnChronometerTickListener {
    // Set once this call is answered or denied, so its own ring timer leaves it open.
    var callHandled = false
    /**
     * Sentinel "none" means no recorded audio plays after answering; scheduled calls replace it
     * with the stored audio path, which setChronometer hands to mpAudio.
     */
    var audioPath = "none"
    /**
     * Checked when the hint animation set ends: while false the set is restarted, and answering
     * sets it true so the loop stops.
     */
    var shouldstoptAnimations = false
    /**
     * Sentinel "no_photo" hides the contact image in onCreate and, when answering, keeps the
     * contact block where it is.
     */
    var photo = "no_photo"

    companion object {
        /**
         * Tracks whether mpAudio has been released, so that once the end, back or talk-time path
         * has released it, the others skip it; setChronometer resets it to false after loading new
         * audio.
         */
        var isReleased = false

        /**
         * Name of the private preferences file holding the ringtone, volume, ring time, sound,
         * vibration and talk time settings read below.
         */
        private var PREFS_NAME = "fake_data"


        /**
         * Each lateinit here is assigned in onCreate or its helpers; reading one earlier throws
         * UninitializedPropertyAccessException, so setCallData and the click handlers rely on
         * onCreate running first.
         */
        lateinit var v: Vibrator

        /**
         * Value of the "fake_call" extra; "scheduled" loads details from the database and makes
         * finishA close the whole affinity.
         */
        lateinit var call_type: String
        lateinit var pref: SharedPreferences
        lateinit var chronometer: Chronometer
        /**
         * mp plays the ringtone, while mpAudio plays the recorded audio after answering.
         */
        lateinit var mp: MediaPlayer
        lateinit var mpAudio: MediaPlayer
        lateinit var mAnimationSet: AnimationSet
        lateinit var db: CallHistoryDBOpenHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s7_marshmallow_incoming_call)

        // These must be set before setCallData, which reads pref and may call v.vibrate.
        db = CallHistoryDBOpenHelper(this)
        v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // A fresh player for each launch; it stays idle unless an audio path is set when
        // answering.
        mpAudio = MediaPlayer()

        showOverLockScreen()
        setCallData()

        fabAnswerCall.setOnClickListener(this)
        fabDenyCall.setOnClickListener(this)
        fabEndCall.setOnClickListener(this)

        setAnimation()


        // The !! throws if the launching intent has no "fake_call" extra, so every launcher must
        // supply it.
        call_type = intent.getStringExtra("fake_call")!!
        if (call_type == "scheduled") {
            // Scheduled calls also need "call_id", the key getScheduledCall looks up.
            val idCall = intent.getStringExtra("call_id")!!
            val callDetails = db.getScheduledCall(idCall)

            val number = callDetails.number
            val name = callDetails.name
            photo = callDetails.image
            audioPath = callDetails.audioPath

            if(photo != "no_photo"){
                imgContactImage.visibility = View.VISIBLE

                // Glide loads the stored URI asynchronously, showing a half-size thumbnail first,
                // and caches both original and transformed images on disk.
                Glide.with(this)
                        .load(Uri.parse(photo))
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgContactImage)
            }else{
                imgContactImage.visibility = View.GONE
            }


            Log.d("Fakedata", "name is $name")

            tvContactName.text = name

            tvContactNumber.text = number

        }
    }

    /**
     * Starts the ringtone with a one-shot timer that closes an unanswered call, then optional
     * vibration, all driven by saved preferences.
     */
    private fun setCallData(){

        mp = MediaPlayer()

        val incomingCallRingUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        // A ringtone saved in preferences wins; otherwise the device default is used. With
        // neither, the result is empty, which skips both ringing and the auto-close timer.
        val currentRingUri = if (incomingCallRingUri != null) {
            pref.getString("pref_call_ring_uri", incomingCallRingUri.toString())!!
        } else {
            pref.getString("pref_call_ring_uri", "")!!
        }

        if (currentRingUri != "") {
            val timeDelay = pref.getLong("pref_call_ring_time", 15000)
            // Maps the 0 to 100 volume setting logarithmically as 1 − ln(100 − s)/ln(100): s = 0
            // gives 0, 50 about 0.15, 90 exactly 0.5, and the default 5 about 0.011.
            val volumeDelay:Float = pref.getInt("pref_ring_volume", 5).toFloat()
            val log1 = (Math.log((100 - volumeDelay).toDouble())).toFloat();
            val logMax = Math.log(100.toDouble()).toFloat();

            mp.setVolume(1 - log1 / logMax, 1 - log1 / logMax);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            val uri = Uri.parse(currentRingUri)
            // If the URI no longer resolves to a ringtone, or the chosen file cannot be read, the
            // bundled ringtone is used instead.
            val r = RingtoneManager.getRingtone(this, uri)
            if(r != null){
                try {
                    mp.setDataSource(this,uri)
                }catch (exp: IOException){
                    val alarmUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.samsung7rington)
                    mp.setDataSource(this,alarmUri)
                }
            } else {
                mp.setDataSource(this, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.samsung7rington))
            }
            // The ring loops until a button, back or the timer stops it; with sound turned off it
            // still plays, only silenced, so isPlaying stays true for those stop calls.
            mp.isLooping = true
            if(!pref.getBoolean("pref_call_option_sound",true))
            mp.setVolume(0F, 0F)
            // prepare() is synchronous, so the ringtone is loaded on the main thread before
            // start().
            mp.prepare()
            mp.start()

            // The interval equals the total, so onTick does no work and onFinish fires once after
            // timeDelay ms, 15000 by default.
            val timer = object : CountDownTimer(timeDelay, timeDelay) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    // callHandled is set by any button press, which keeps an answered or denied
                    // call from being closed here.
                    if(!callHandled) {
                        finish()
                        mp.stop()
                        if (v.hasVibrator()) {
                            v.cancel()
                        }
                    }

                }
            }
            timer.start()
        }

        // Vibration keeps repeating until one of the handlers calls v.cancel().
        if(pref.getBoolean("pref_call_vibrate_sound", false)){
            // Start without a delay
            // Each element then alternates between vibrate, sleep, vibrate, sleep...
            val pattern = longArrayOf(0, 100, 200, 300, 400)

            // The '0' here means to repeat indefinitely
            // '0' is actually the index at which the pattern keeps repeating from (the start)
            // To repeat the pattern from any other point, you could increase the index, e.g. '1'
            v.vibrate(pattern, 0)
        }


    }


    private fun getPath(uri: Uri) : Any? {

        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null) ?: return null
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        cursor.moveToFirst()
        val s = cursor.getString(column_index)
        cursor.close()
        return s
    }


    /**
     * Builds one AnimationSet from the two tooltip animations, each set to 1000 ms, and starts it
     * on all nine hint views; AnimationSet(false) lets each child keep its own interpolator.
     */
    private fun setAnimation() {


        val mHide = AnimationUtils.loadAnimation(this, R.anim.sam_tooltip_enter)
        mHide.duration = 1000

        val mShow = AnimationUtils.loadAnimation(this, R.anim.sam_tooltip_exit)
        mShow.duration = 1000

        // Set animation
        mAnimationSet = AnimationSet(false)
        mAnimationSet.addAnimation(mHide)
        mAnimationSet.addAnimation(mShow)


        arrow_right1.startAnimation(mAnimationSet)
        arrow_right2.startAnimation(mAnimationSet)
        arrow_right3.startAnimation(mAnimationSet)
        loading1.startAnimation(mAnimationSet)
        loading2.startAnimation(mAnimationSet)
        loading3.startAnimation(mAnimationSet)
        arrow_left1.startAnimation(mAnimationSet)
        arrow_left2.startAnimation(mAnimationSet)
        arrow_left3.startAnimation(mAnimationSet)

        mAnimationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            // The restart covers the three right arrows and the three loading dots, not the left
            // arrows.
            override fun onAnimationEnd(animation: Animation?) {
                if(!shouldstoptAnimations) {

                    arrow_right1.startAnimation(mAnimationSet)
                    arrow_right2.startAnimation(mAnimationSet)
                    arrow_right3.startAnimation(mAnimationSet)
                    loading1.startAnimation(mAnimationSet)
                    loading2.startAnimation(mAnimationSet)
                    loading3.startAnimation(mAnimationSet)
                }

            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
    }
    /**
     * Lays the window out edge to edge and lets the call show over the lock screen, turn the
     * screen on, keep it on and dismiss a non-secure keyguard; these flags are deprecated on newer
     * APIs, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun showOverLockScreen() {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

    }
    /**
     * Each of the three buttons sets callHandled, so the ring timer cannot close the screen
     * afterwards.
     */
    override fun onClick(view: View) {


        when (view.id) {
            R.id.fabAnswerCall -> {
                // when call is answered dismiss vibration and ringing
                if (v.hasVibrator()) {
                    v.cancel()
                }
                if(mp.isPlaying){
                    mp.stop()
                }
                callHandled = true


                tvIncoming.visibility = View.GONE

                chronometerDuration.visibility = View.VISIBLE
                loading1.visibility = View.INVISIBLE
                loading2.visibility = View.INVISIBLE
                loading3.visibility = View.INVISIBLE

                // Set before cancel() because cancelling calls onAnimationEnd, which would
                // otherwise restart the set.
                shouldstoptAnimations = true
                mAnimationSet.cancel()

                arrow_left1.clearAnimation()
                arrow_left2.clearAnimation()
                arrow_left3.clearAnimation()
                arrow_right3.clearAnimation()
                arrow_right2.clearAnimation()
                arrow_right1.clearAnimation()

                fabEndCall.visibility = View.VISIBLE
                fabAnswerCall.visibility = View.GONE
                fabDenyCall.visibility = View.GONE



                // With a photo, ALIGN_PARENT_TOP is added so the contact block moves to the top of
                // its RelativeLayout parent.
                if(photo != "no_photo"){
                    val lp = contact_info.layoutParams as RelativeLayout.LayoutParams
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    contact_info.layoutParams = lp
                }
                arrow_right1.visibility = View.GONE
                arrow_right2.visibility = View.GONE
                arrow_right3.visibility = View.GONE
                arrow_left1.visibility = View.GONE
                arrow_left2.visibility = View.GONE
                arrow_left3.visibility = View.GONE


                // When the slide finishes, the end button is re-anchored between the two
                // guidelines with a ConstraintSet, so its final place holds after clearAnimation()
                // removes the animated offset.
                val animationFadeOut2 = AnimationUtils.loadAnimation(this, R.anim.slide_right)
                fabEndCall.startAnimation(animationFadeOut2)
                animationFadeOut2.fillAfter = true
                animationFadeOut2.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {

                        fabEndCall.clearAnimation()
                        rlPhoneAnswering.visibility = View.VISIBLE
                        val constraintSet = ConstraintSet()
                        val constraintLayout = findViewById<View>(R.id.root_contrains_layout) as ConstraintLayout

                        constraintSet.clone(constraintLayout)
                        constraintSet.connect(R.id.fabEndCall, ConstraintSet.LEFT, R.id.guideline, ConstraintSet.RIGHT, 0)
                        constraintSet.connect(R.id.fabEndCall, ConstraintSet.RIGHT, R.id.guideline2, ConstraintSet.LEFT, 0)
                        fabEndCall.visibility = View.VISIBLE

                        constraintSet.applyTo(constraintLayout)

                    }

                    override fun onAnimationStart(animation: Animation?) {}
                })
                // Started at once, while the slide animation is still running.
                setChronometer()
            }
            R.id.fabDenyCall -> {
                callHandled = true
                if(mp.isPlaying){
                    mp.stop()
                }
                // dismiss vibration when call is denied
                if (v.hasVibrator()) {
                    v.cancel()
                }
                finish()
            }
            // Only a mpAudio that is still playing is stopped and released here; the ringtone
            // player is left as it is.
            R.id.fabEndCall -> {

                callHandled = true
                shouldstoptAnimations = false
                if (v.hasVibrator()) {
                    v.cancel()
                }
                if(!isReleased) {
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
     * Counts up from the moment of answering; the tick listener decides when the talk time is
     * over.
     */
    private fun setChronometer() {

        chronometer = chronometerDuration
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
        chronometer.onChronometerTickListener = this

        // A failed load is ignored and the call goes on silently; isReleased is still reset, and
        // the later paths release mpAudio only if it is playing.
        if(audioPath != "none") {
            try {
                mpAudio.setDataSource(this, Uri.parse(audioPath))
                mpAudio.setVolume(0.1F, 0.1F)
                mpAudio.prepare()
                mpAudio.start()
            } catch (e: IOException) {

            }
            isReleased = false
        }
    }

    /**
     * Runs on each displayed second and compares the chronometer's text with the talk time, in
     * seconds, formatted as minutes and seconds.
     */
    override fun onChronometerTick(chronometer: Chronometer) {
        val talkTime = pref.getInt("pref_call_talk_time", 180)
        if (talkTime >= 60){// At least a minute.
            val minutes = talkTime/60
            // 180 gives 3 and matches "03:00", and 150 ends at "02:30".
            if (chronometer.text.toString() == "%02d:%02d".format(minutes, talkTime % 60)) {
                if(!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                        mpAudio.release()
                        isReleased = true
                    }
                }
                finish()
            }
        } else {
            // Under a minute only the seconds vary, so a talk time of 45 must match "00:45".
            if (chronometer.text.toString() == "00:%02d".format(talkTime)) {
                if(!isReleased) {
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                        mpAudio.release()
                        isReleased = true
                    }
                }
                finish()
            } }

    }
    /**
     * Stops the ring, the recorded audio and the vibration before the default back handling closes
     * the screen.
     */
    override fun onBackPressed() {
        if(mp.isPlaying){
            mp.stop()
        }
        if(!isReleased) {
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

    /**
     * For scheduled calls, finishAffinity() also closes the activities below this one that share
     * its affinity; otherwise only this screen closes.
     */
    fun finishA(){
        if(call_type=="scheduled"){
            finishAffinity()
        }else{
            finish()
        }
    }
}
