/*
 * Shows and edits the settings for the simulated incoming call, saving each choice to a private
 * SharedPreferences file as soon as it is made. onCreate reads the stored ringtone, talk-time and
 * ring-time choices, sound and vibrate switches and ring volume into the views, then makes this
 * activity the listener for the rows and the seek bar. onClick sends each row to a switch toggle,
 * to one of two single-choice dialogs, or to the system ringtone picker, whose result comes back
 * through onActivityResult. The option labels and the selected indices live in the companion
 * object and are reloaded from preferences on each onCreate. A native ad is requested at the end
 * of onCreate and is filled in by inflateAd once its listener reports that it has loaded.
 */
package com.solririo.app.fakecall

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

/**
 * Serves as the click listener for every settings row and as the change listener for the volume
 * seek bar.
 */
class SettingsActivity : AppCompatActivity(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {

    /**
     * Every preference key read or written in this activity lives in this one file.
     */
    private val PREFS_NAME = "fake_data"

    lateinit var nativeAd: NativeAd
    /**
     * Assigned only in inflateAd, so it and adView stay uninitialized until an ad has loaded.
     */
    lateinit var nativeAdLayout: NativeAdLayout
    lateinit var adView: LinearLayout
    /**
     * Assigned in onCreate before any listener is attached, because every handler writes through
     * it.
     */
    lateinit var pref: SharedPreferences

    /**
     * Only progress changes are acted on, so touch start and stop do nothing.
     */
    override fun onStartTrackingTouch(p0: SeekBar?) {

    }

    override fun onStopTrackingTouch(p0: SeekBar?) {

    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The up arrow this enables is handled in onOptionsItemSelected, which finishes the
        // activity.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<RelativeLayout>(R.id.layout_phone_ring_time).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_change_sound).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layout_option_sound).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layout_option_vibrate).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layout_talk_time).setOnClickListener(this)
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This can be null when the device has no default ringtone set.
        val default_ring_uri = RingtoneManager.getActualDefaultRingtoneUri(this,
            RingtoneManager.TYPE_RINGTONE)
        // A stored uri takes precedence. Otherwise the default ringtone's uri is used, or the
        // empty string when there is no default. The !! holds because a non-null default is always
        // supplied.
        val uri_string = if (default_ring_uri != null)
            pref.getString("pref_call_ring_uri", default_ring_uri.toString())!!
        else
            pref.getString("pref_call_ring_uri", "")!!
        // The empty string stands for silence and shows "none". Any other value is parsed into
        // ringtone_uri so that the picker preselects it, and its title is looked up.
        val ringtone_title = if (uri_string == "") "none" else
        {
            ringtone_uri = Uri.parse(uri_string)
            RingtoneManager.getRingtone(this,
                ringtone_uri).getTitle(this)
        }
        // A title saved by onActivityResult overrides the one just resolved.
        findViewById<TextView>(R.id.tv_sound_desc).text = pref.getString("pref_call_ring_title", ringtone_title)
        // Defaults are talk index 4 (180s) and ring index 0 (15s). Both index the five-entry
        // arrays, so a stored value outside 0..4 would throw ArrayIndexOutOfBoundsException.
        checkedItem = pref.getInt("pref_call_talk_order", 4)
        ring_checkedItem = pref.getInt("pref_call_ring_order", 0)
        findViewById<TextView>(R.id.tv_talk_time_desc).text = talk_values[checkedItem]
        // For example, a ring index of 2 shows "End Call after 30s".
        findViewById<TextView>(R.id.tv_ring_desc).text = "End Call after " + values[ring_checkedItem]
        (findViewById<SwitchCompat>(R.id.cb_option_sound)).isChecked = pref.getBoolean("pref_call_option_sound", true)
        (findViewById<SwitchCompat>(R.id.cb_option_vibrate)).isChecked = pref.getBoolean("pref_call_vibrate_sound", false)
        // These must run after the switches are restored, because they read isChecked.
        setOptionSoundText()
        setOptionVibrateText()
        findViewById<SeekBar>(R.id.seekbar).incrementProgressBy(20)
        // The stored volume defaults to 2. It is set as the progress before the listener is
        // attached, so restoring it does not write it back.
        val volume = pref.getInt("pref_ring_volume", 2)
        findViewById<TextView>(R.id.tv_volume_value).text = ""+volume
        findViewById<SeekBar>(R.id.seekbar).progress = volume
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(this)
        //Prepare native ad
        nativeAd = NativeAd(this, resources.getString(R.string.facebook_native_id))
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onLoggingImpression(p0: Ad?) {}
            override fun onMediaDownloaded(p0: Ad?) {}

            override fun onError(p0: Ad?, p1: AdError?) {}

            override fun onAdClicked(p0: Ad?) {}

            // Callbacks for any ad other than the one held in nativeAd are ignored.
            override fun onAdLoaded(p0: Ad?) {
                if (nativeAd != p0) {
                    return
                }
                inflateAd(nativeAd)
            }
        })
        // Loading is asynchronous; inflateAd runs later from onAdLoaded.
        nativeAd.loadAd()
    }

    private fun inflateAd(nativeAd: NativeAd) {
        // Clears any earlier view registration of this ad before a new view is built and
        // registered.
        nativeAd.unregisterView()
        // Add the Ad view into the ad container.
        nativeAdLayout = findViewById(R.id.native_ad_container)
        val inflater = LayoutInflater.from(this)
        // Inflate the Ad view.
        adView = inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adView)

        // Add the AdOptionsView
        val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(this, nativeAd, nativeAdLayout)
        // Emptying the choices container first leaves exactly one options view, at index 0.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon = adView.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        nativeAdSocialContext.text = nativeAd.adSocialContext
        // INVISIBLE hides a missing call-to-action button but keeps its space in the layout.
        nativeAdCallToAction.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Register the Title and CTA button to listen for clicks.
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        nativeAd.registerViewForInteraction(adView,nativeAdMedia, nativeAdIcon, clickableViews)
    }

    /**
     * Copies the switch state into its ON/OFF label and is called after every change to the
     * switch.
     */
    private fun setOptionSoundText() {
        if ((findViewById<SwitchCompat>(R.id.cb_option_sound)).isChecked) {
            findViewById<TextView>(R.id.tv_sound_status).text = "ON"
        } else {
            findViewById<TextView>(R.id.tv_sound_status).text = "OFF"
        }
    }

    private fun setOptionVibrateText() {
        if ((findViewById<SwitchCompat>(R.id.cb_option_vibrate)).isChecked) {
            findViewById<TextView>(R.id.tv_vibrate_status).text = "ON"
        } else {
            findViewById<TextView>(R.id.tv_vibrate_status).text = "OFF"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {

            // Returning true below marks the up event as handled; all other items go to the
            // superclass.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Fires for each step while dragging. p1, the new progress, is shown and saved straight away;
     * apply writes it asynchronously.
     */
    override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
        findViewById<TextView>(R.id.tv_volume_value).text = ""+p1
        val edit = pref.edit()
        edit.putInt("pref_ring_volume", p1)
        edit.apply()
    }

    /**
     * Shared by every instance in the process. values holds the ring-time labels and talk_values
     * the talk-time labels; checkedItem and ring_checkedItem are positions in those arrays, and
     * ringtone_uri is the current picker selection.
     */
    companion object
    {
        var ringtone_uri: Uri? = null
        var values : Array<CharSequence> = arrayOf("15s", "20s", "30s","40s", "60s")
        var talk_values : Array<CharSequence> = arrayOf("10s", "30s", "60s","120s", "180s")
        // onCreate overwrites this from preferences before any dialog reads it.
        var checkedItem = 5
        var ring_checkedItem = 0
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(p0: View?) {
        // A null view or an unlisted id does nothing.
        when(p0?.id) {
            R.id.layout_talk_time -> CreateTalkTimeDialog()
            R.id.layout_phone_ring_time -> CreateAlertDialogWithRadioButtonGroup()
            // A tap on the row flips the switch itself, saves the new state and then refreshes its
            // label.
            R.id.layout_option_sound -> {
                findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked =
                    !(findViewById<SwitchCompat>(R.id.cb_option_sound)).isChecked
                var edit = pref.edit()
                edit.putBoolean("pref_call_option_sound", (findViewById<SwitchCompat>(R.id.cb_option_sound)).isChecked)
                edit.apply()
                setOptionSoundText()
            }
            // The vibrate flag is saved under the key pref_call_vibrate_sound.
            R.id.layout_option_vibrate -> {
                findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked =
                    !(findViewById<SwitchCompat>(R.id.cb_option_vibrate)).isChecked
                val edit = pref.edit()
                edit.putBoolean("pref_call_vibrate_sound", (findViewById<SwitchCompat>(R.id.cb_option_vibrate)).isChecked)
                edit.apply()
                setOptionVibrateText()
            }
            R.id.layout_change_sound -> {
                // Limits the picker to ringtones and preselects ringtone_uri. Request code 5 must
                // match the check in onActivityResult.
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone_uri as Parcelable?)
                startActivityForResult(intent, 5)
            }
        }
    }

    /**
     * Each tap updates the label and checkedItem and saves both seconds and index at once; Done
     * only dismisses the dialog. For example, tapping row 3 saves pref_call_talk_time 120 and
     * pref_call_talk_order 3.
     */
    private fun CreateTalkTimeDialog() {
        // One editor is reused for every tap while the dialog is open, and each tap's apply
        // commits its latest puts.
        val edit = pref.edit()
        var talk_time = 180
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.talk_time)
        dialogBuilder.setSingleChoiceItems(talk_values, checkedItem
        ) { dialogInterface, which ->
            when (which) {
                0 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_10s)
                    checkedItem = 0
                    talk_time = 10
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_30s)
                    checkedItem = 1
                    talk_time = 30
                }
                2 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_60s)
                    checkedItem = 2
                    talk_time = 60
                }
                3 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_120s)
                    checkedItem = 3
                    talk_time = 120
                }
                4 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_180s)
                    checkedItem = 4
                    talk_time = 180
                }
            }
            edit.putInt("pref_call_talk_time", talk_time)
            edit.putInt("pref_call_talk_order", checkedItem)
            edit.apply()
        }
        dialogBuilder.setPositiveButton("Done"
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        val alert = dialogBuilder.create()
        alert.show()

    }

    /**
     * Works like CreateTalkTimeDialog but for how long the phone rings, saving milliseconds and
     * the chosen index.
     */
    fun CreateAlertDialogWithRadioButtonGroup() {
        val edit = pref.edit()
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Phone call ring time")
        // Ring time is saved as a Long in milliseconds; for example, row 2 gives 30 * 1000 = 30000
        // under pref_call_ring_time.
        var ring_time = (15 * 1000).toLong()
        dialogBuilder.setSingleChoiceItems(values, ring_checkedItem
        ) { dialogInterface, which ->
            when (which) {
                0 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_15s)
                    ring_time = (15 * 1000).toLong()
                    ring_checkedItem = 0
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_20s)
                    ring_time = (20 * 1000).toLong()
                    ring_checkedItem = 1
                }
                2 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_30s)
                    ring_time = (30 * 1000).toLong()
                    ring_checkedItem = 2
                }
                3 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_40s)
                    ring_time = (40 * 1000).toLong()
                    ring_checkedItem = 3
                }
                4 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_60s)
                    ring_time = (60 * 1000).toLong()
                    ring_checkedItem = 4
                }
            }
            edit.putLong("pref_call_ring_time", ring_time)
            edit.putInt("pref_call_ring_order", ring_checkedItem)
            edit.apply()
        }
        dialogBuilder.setPositiveButton("Done"
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        val alert = dialogBuilder.create()
        alert.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an accepted picker result with data, under request code 5, is handled.
        if (resultCode == RESULT_OK && requestCode == 5 && data != null) {
            var uri : Uri?
            try {
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            } catch (e: IllegalStateException) {
                uri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + packageName + "/" + R.raw.phobos)
            }
            // A null uri, which the picker returns when the user chooses silence, is stored as the
            // empty string that onCreate shows as "none".
            var title = if (uri == null) "none" else RingtoneManager.getRingtone(this, uri).getTitle(this)
            // The picker preselects this one next time.
            ringtone_uri = uri
            findViewById<TextView>(R.id.tv_sound_desc).text = title

            // The title and the uri are saved together so that onCreate can restore both; a null
            // uri is saved as the empty string.
            val edit = pref.edit()
            edit.putString("pref_call_ring_title", title)
            edit.putString("pref_call_ring_uri", uri?.toString() ?: "")
            edit.apply()
        }

    }
}
