/*
 * Shows a full-screen incoming call that rings and vibrates, then times out, is declined, or is
 * answered into a timed conversation. onCreate wakes the screen over the lock screen and starts
 * the ringtone and vibration through setCallData. For scheduled calls it also fills the name,
 * number, photo and audio path from the call history database. The deny and end buttons, the ring
 * timer, chronometer ticks and the back key each close the screen. callHandled and isReleased are
 * shared flags that let the timer, and the release of mpAudio, act at most once.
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
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.solririo.app.fakecall.model.CallDetails

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

class OppoCallActivity : AppCompatActivity(), View.OnClickListener, Chronometer.OnChronometerTickListener {
    /**
     * Name of the preferences file that every setting below is read from.
     */
    private val PREFS_NAME = "fake_data"
    lateinit var pref: SharedPreferences
    /**
     * Set by each button; the ring timer checks it so it does not close a call the user has
     * already handled.
     */
    var callHandled = false
    /**
     * Player for the looping ringtone, created in setCallData.
     */
    lateinit var mp: MediaPlayer
    /**
     * Player for the recorded voice played after answering; created in onCreate so end call and
     * back can release it even if it never played.
     */
    lateinit var mpAudio: MediaPlayer
    lateinit var v: Vibrator
    /**
     * True once mpAudio has been released; the sentinel "none" in audioPath leaves it false, and a
     * MediaPlayer cannot be used after release.
     */
    var isReleased: Boolean = false
    lateinit var chronometer: Chronometer
    lateinit var db: CallHistoryDBOpenHelper

    lateinit var call_type: String
    /**
     * "none" means there is no voice audio, so answering only switches the layout and starts the
     * chronometer.
     */
    var audioPath: String = "none"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oppo_call)

        // Created before anything else so every later path that releases mpAudio has an instance
        // to release.
        mpAudio = MediaPlayer()

        showOverLockScreen()

        db = CallHistoryDBOpenHelper(this)

        // pref and v must be set before setCallData, which reads both.
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        setCallData()

        val animation1 = AnimationUtils.loadAnimation(this, R.anim.bounce)
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.bounce_other)


        findViewById<ImageButton>(R.id.fabAnswerCall)
            .startAnimation(animation1)
        findViewById<ImageButton>(R.id.fabDenyCall)
            .startAnimation(animation2)
        findViewById<ImageButton>(R.id.fabRemind)
            .startAnimation(animation2)

        findViewById<ImageButton>(R.id.fabAnswerCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabDenyCall).setOnClickListener(this)
        findViewById<ImageButton>(R.id.fabEndCall).setOnClickListener(this)

        // A missing "fake_call" extra throws here; any value other than "scheduled" keeps the
        // layout's own name and number.
        call_type = intent.getStringExtra("fake_call")!!
        if (call_type == "scheduled"){
            val call_id = intent.getStringExtra("call_id")!!
            val obj : CallDetails = db.getScheduledCall(call_id)
            val number = "Mobile " + obj.number
            val name = obj.name
            val image = obj.image
            audioPath = obj.audioPath
            findViewById<TextView>(R.id.tvContactName).text = name
            findViewById<TextView>(R.id.tvContactNumber).text = number

            // "no_photo" is the stored marker for a call without an image, which hides the image
            // view.
            if (image != "no_photo"){
                // Shifts the text to the left first, so the photo has room beside it.
                setContactImage()
                Glide
                    .with(this)
                    .load(Uri.parse(image))
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<CircleImageView>(R.id.imgContactImage))
            }else{
                findViewById<CircleImageView>(R.id.imgContactImage).visibility = View.GONE
            }

        }
    }

    private fun setCallData() {

        mp = MediaPlayer()

        val defaultRingtoneUri: Uri? = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        // A ringtone saved in preferences wins; the system default is only the fallback value, and
        // with neither the result is empty.
        val ringtoneUri: String = if (defaultRingtoneUri != null) {
            pref.getString("pref_call_ring_uri", defaultRingtoneUri.toString())!!
        } else {
            pref.getString("pref_call_ring_uri", "")!!
        }

        // With an empty URI there is no ringtone and no ring timer, so only a button or back ends
        // the ringing screen; vibration may still run.
        if (ringtoneUri != ""){

            // Unanswered ring time in ms, 15000 by default. Because the timer's interval equals
            // its length, onTick does no useful work and onFinish fires once, after that time.
            val time: Long = pref.getLong("pref_call_ring_time", 15000)
            // Volume setting from 0 to 100, default 5.
            val volume = pref.getInt("pref_ring_volume", 5).toFloat()

            // Maps the setting onto a logarithmic curve: 5 gives ln(95)/ln(100) ≈ 0.989, so the
            // player volume is about 0.011; 50 gives about 0.15, and 0 gives 0.
            val log1 = (Math.log((100 - volume).toDouble()) / Math.log(100.0)).toFloat()

            // set the player's volume

            mp.setVolume(1 - log1, 1 - log1)
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)

            val uri = Uri.parse(ringtoneUri)
            //This will check if the stored ringtone still exists
            val ringtone = RingtoneManager.getRingtone(this, uri)
            // getRingtone returns null for a stored URI that no longer resolves, and then the bundled
            // sound is played.
            if (ringtone != null){
                try {
                    mp.setDataSource(this, uri)
                } catch (e: IOException) {
                    // If the stored ringtone cannot be opened, the bundled call sound is used
                    // instead.
                    val sonidoerror = Uri.parse("android.resource://" + this.packageName + "/" + R.raw.android_default_call)
                    mp.setDataSource(this, sonidoerror)
                }
            } else {
                mp.setDataSource(this, Uri.parse("android.resource://" + this.packageName + "/" + R.raw.android_default_call))
            }

            mp.isLooping = true

            // With sound turned off the ringtone still plays and loops, but at zero volume, so the
            // ring timer still runs.
            if (!pref.getBoolean("pref_call_option_sound",true)) {

                mp.setVolume(0f, 0f)
            }

            // prepare() is synchronous, so start() can follow it at once.
            mp.prepare()
            mp.start()

            object : CountDownTimer(time, time) {
                override fun onTick(millisUntilFinished: Long) {
                    // not used
                }

                override fun onFinish() {

                    // callHandled is set by every button, so the timer closes only a call nobody
                    // has touched yet.
                    if (!callHandled) {
                        finish()
                        mp.stop()
                        if (v.hasVibrator())
                            v.cancel()
                    }
                }
            }.start()
        }

        // Timings in ms: wait 0, vibrate 100, pause 200, vibrate 300, pause 400.
        val pattern : LongArray = longArrayOf(0, 100, 200, 300, 400)

        if (pref.getBoolean("pref_call_vibrate_sound",false))
            // Repeat index 0 loops the pattern until v.cancel() is called by a button, the ring
            // timer or back.
            v.vibrate(pattern, 0)
    }

    /**
     * Reads the MediaStore DATA column from the first row of the query on uri; it returns null
     * when the query gives no cursor.
     */
    private fun getPath(uri: Uri): Any? {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null) ?: return null
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
        cursor.moveToFirst()
        val s = cursor.getString(column_index)
        cursor.close()
        return s
    }

    /**
     * Lets the call screen appear and keep the screen lit even when the device is locked or
     * asleep.
     */
    fun showOverLockScreen() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    /**
     * Shows the photo and moves the name, number and status text to the left edge, with a 16-pixel
     * start margin on the name.
     */
    private fun setContactImage(){
        findViewById<CircleImageView>(R.id.imgContactImage).visibility = View.VISIBLE//Visible CircleImview

        findViewById<TextView>(R.id.tvContactName).let {
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.horizontalBias = 0f
            layoutParams.marginStart = 16
            findViewById<TextView>(R.id.tvContactName).layoutParams = layoutParams
        }//Begining of tvContactName In contactName
        findViewById<TextView>(R.id.tvContactNumber).let {
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.horizontalBias = 0f
            findViewById<TextView>(R.id.tvContactNumber).layoutParams = layoutParams
        }//Beginning of TvContactNumber in ContactNumber

        findViewById<TextView>(R.id.incoming_call).let{
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.horizontalBias = 0f
            findViewById<TextView>(R.id.incoming_call).layoutParams = layoutParams
            // The chronometer takes the same params object as incoming_call, so it shares that
            // position.
            findViewById<Chronometer>(R.id.chronometerDuration).layoutParams = layoutParams
        }//Begining of IncomingCall and CHronometerDuration
    }

    override
    fun onClick(view: View) {
        when (view.id) {
            R.id.fabAnswerCall -> {
                // Set first so the ring timer's onFinish, which may still fire, leaves the
                // answered call open.
                callHandled = true
                mp.stop()
                if (v.hasVibrator())
                    v.cancel()
                if (audioPath != "none"){
                    try {
                        // Plays the scheduled call's recording quietly, at one tenth volume; if it
                        // cannot be read, the call carries on silently.
                        mpAudio.setDataSource(this, Uri.parse(audioPath))
                        mpAudio.setVolume(0.1f, 0.1f)
                        mpAudio.prepare()
                        mpAudio.start()
                    } catch (e: IOException) {
                    }
                    isReleased = false
                }

                // change visibility
                findViewById<TextView>(R.id.incoming_call).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.ltCallIncomingButtons).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.ltPhoneAnswering).visibility = View.VISIBLE
                findViewById<Chronometer>(R.id.chronometerDuration).visibility = View.VISIBLE

                chronometer = findViewById(R.id.chronometerDuration)
                // Resetting the base to now makes the display start at "00:00", and
                // onChronometerTick measures talk time from here.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                // From now on every tick checks whether the talk time has been reached.
                chronometer.onChronometerTickListener = this
            }
            R.id.fabDenyCall -> {
                // Declining stops ringing and vibration and closes the screen, without touching
                // mpAudio.
                callHandled = true
                mp.stop()
                if (v.hasVibrator())
                    v.cancel()
                finish()
            }
            R.id.fabEndCall -> {
                callHandled = true
                // Ending stops the ringtone even though answering already did, then closes the
                // screen.
                mp.stop()
                // isReleased keeps mpAudio from being released twice across end call, tick and
                // back. Stop happens only while it is playing.
                if (!isReleased){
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
     * The call ends when the chronometer's text equals the talk-time setting, default 180 seconds,
     * written as text; 60 for example ends at "01:00".
     */
    override fun onChronometerTick(chronometer: Chronometer) {
        if (pref.getInt("pref_call_talk_time", 180) >= 60){
            // The chronometer shows "MM:SS". With the default of 180 seconds the call ends at
            // "03:00", and 150 ends at "02:30".
            if(chronometer.text.toString() == "%02d:%02d".format(pref.getInt("pref_call_talk_time",180) / 60, pref.getInt("pref_call_talk_time",180) % 60)){
                if (!isReleased){
                    if (mpAudio.isPlaying) {
                        mpAudio.stop()
                    }
                    mpAudio.release()
                    isReleased = true
                }
                finish()
            }
        }else{
            // Talk times under a minute are matched on seconds alone. For example, 45 ends the
            // call at "00:45" and 5 at "00:05".
            if (chronometer.text.toString() == "00:%02d".format(pref.getInt("pref_call_talk_time",180))){
                if (!isReleased){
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

    override fun onBackPressed() {
        // Back stops the ringtone, releases the voice audio once and cancels vibration before the
        // normal back handling closes the screen.
        mp.stop()
        if (!isReleased){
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
     * For a scheduled call this closes every activity in the task, and otherwise closes only this
     * screen.
     */
    fun finishA(){
        if (call_type == "scheduled"){
            finishAffinity()
        }else{
            finish()
        }
    }
}
