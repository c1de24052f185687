/*
 * Provides the settings screen for a simulated incoming call: the ring timeout, talk time,
 * ringtone, sound and vibrate switches and ring volume. Every choice is written at once to the
 * "fake_data" shared preferences and mirrored in a status label. onCreate reads those preferences
 * back into the views, then attaches the listeners so that restoring a value does not write it
 * again. The selected list indices and the current ringtone URI sit in companion-object fields
 * that the dialogs and the picker result share. A native ad is requested at the end of onCreate
 * and is inflated into its container only once it has loaded.
 */
package com.solririo.app.fakecall

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

import java.util.ArrayList

/**
 * The activity is its own click listener for the five settings rows and its own seek-bar listener
 * for the volume slider, so both onClick and onProgressChanged dispatch on the view that called
 * them.
 */
class SettingsActivityxx : AppCompatActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned in onCreate before loadAd, so it is always set by the time the load callback
     * compares it with the ad that loaded.
     */
    lateinit var nativeAd: NativeAd
    lateinit var nativeAdLayout: NativeAdLayout
    lateinit var adView: LinearLayout
    lateinit var pref: SharedPreferences
    @RequiresApi(api = Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<View>(R.id.layout_phone_ring_time).setOnClickListener(this)
        findViewById<View>(R.id.layout_change_ringtome).setOnClickListener(this)
        findViewById<View>(R.id.layout_option_sound).setOnClickListener(this)
        findViewById<View>(R.id.layout_option_vibrate).setOnClickListener(this)
        findViewById<View>(R.id.layout_talk_time).setOnClickListener(this)
        // All keys below live in this one private file, which is named by PREFS_NAME.
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var ring_def_title = "none"
        // The system default ringtone is used only when no ringtone has been saved. If there is
        // neither a saved URI nor a system default, the empty string skips the lookup and the
        // title stays "none".
        val currentTone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        val defaultRingtoneuri: String = if (currentTone != null) {
            pref.getString("pref_call_ring_uri", currentTone.toString())!!
        } else {
            pref.getString("pref_call_ring_uri", "")!!
        }
        if (defaultRingtoneuri != "") {
            ringtone_uri = Uri.parse(defaultRingtoneuri)
            val ring = RingtoneManager.getRingtone(this, ringtone_uri)
            ring_def_title = ring.getTitle(this)
        }

        // A title saved by onActivityResult takes precedence over the title just looked up from
        // the URI.
        findViewById<TextView>(R.id.tv_sound_desc).text = pref.getString("pref_call_ring_title", ring_def_title)

        // Both values are indices into the companion arrays. Talk index 5 is "None" and ring index
        // 0 gives "End Call after 15s".
        checkedItem = pref.getInt("pref_call_talk_order", 5)
        ring_checkedItem = pref.getInt("pref_call_ring_order", 0)
        findViewById<TextView>(R.id.tv_talk_time_desc).text = talk_values[checkedItem]
        findViewById<TextView>(R.id.tv_ring_desc).text = "End Call after " + values[ring_checkedItem]
        findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked = pref.getBoolean("pref_call_option_sound", true)
        // The vibrate switch is stored under "pref_call_vibrate_sound", which is the key onClick
        // writes as well.
        findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked = pref.getBoolean("pref_call_vibrate_sound", false)
        setOptionSoundText()
        setOptionVibrateText()
        findViewById<SeekBar>(R.id.seekbar).incrementProgressBy(20)
        val progress = pref.getInt("pref_ring_volume", 2)
        findViewById<TextView>(R.id.tv_volume_value).text = "" + progress
        // The progress is set before the listener is attached, so restoring the saved volume
        // (default 2) does not call onProgressChanged.
        findViewById<SeekBar>(R.id.seekbar).progress = progress
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(this)
        // The placement id comes from a string resource. Nothing appears on screen until
        // onAdLoaded calls inflateAd.
        nativeAd = NativeAd(this, resources.getString(R.string.facebook_native_id))
        nativeAd.setAdListener(object : AdListener, NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                // Native ad finished downloading all assets
            }

            override fun onError(ad: Ad, adError: AdError) {
                // Native ad failed to load
            }

            override fun onAdLoaded(ad: Ad) {
                // Only show the ad this activity requested
                if (nativeAd == null || nativeAd != ad) {
                    return
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {
                // Native ad clicked
            }

            override fun onLoggingImpression(ad: Ad?) {
                // Native ad impression
            }
        })

        // Request an ad
        nativeAd.loadAd()
    }

    /**
     * Fills the NativeAdLayout from the loaded ad's metadata and registers views for clicks.
     * unregisterView is called first so that any earlier registration is dropped before the views
     * are registered again.
     */
    private fun inflateAd(nativeAd: NativeAd) {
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
        // The container is cleared first so that repeated inflation leaves only one options view,
        // placed at index 0.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon: MediaView = adView.findViewById(R.id.native_ad_icon)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia: MediaView = adView.findViewById(R.id.native_ad_media)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction: Button = adView.findViewById(R.id.native_ad_call_to_action)

        // Setting the Text
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        nativeAdSocialContext.text = nativeAd.adSocialContext
        // INVISIBLE keeps the button's space in the layout, so the rest of the ad does not shift
        // when there is no call to action.
        nativeAdCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Clickable areas of the ad.
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews)
    }

    /**
     * Reads the switch state rather than the preference, so it must run after the switch has been
     * updated.
     */
    private fun setOptionSoundText() {
        val isChecked = findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked
        if (isChecked) findViewById<TextView>(R.id.tv_sound_status).text = "ON" else findViewById<TextView>(R.id.tv_sound_status).text = "OFF"
    }

    private fun setOptionVibrateText() {
        val isChecked = findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked
        if (isChecked) findViewById<TextView>(R.id.tv_vibrate_status).text = "ON" else findViewById<TextView>(R.id.tv_vibrate_status).text = "OFF"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen instead of navigating to a parent activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * fromUser is ignored, so every change, including one made in code, is saved at once. apply
     * writes in the background.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        findViewById<TextView>(R.id.tv_volume_value).text = "" + progress
        val editor = pref.edit()
        editor.putInt("pref_ring_volume", progress)
        editor.apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_phone_ring_time -> CreateAlertDialogWithRadioButtonGroup()
            R.id.layout_talk_time -> CreateTalkTimeDialog()
            R.id.layout_change_ringtome -> {
                // Opens the system ringtone picker with the current URI preselected. Request code
                // 5 is the one onActivityResult checks for.
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone_uri)
                startActivityForResult(intent, 5)
            }
            R.id.layout_option_sound -> {
                // The switch is flipped first and then read back, so the saved value and the label
                // always match the new state.
                findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked = !findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked
                val editor = pref.edit()
                editor.putBoolean("pref_call_option_sound", findViewById<SwitchCompat>(R.id.cb_option_sound).isChecked)
                editor.apply()
                setOptionSoundText()
            }
            R.id.layout_option_vibrate -> {
                findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked = !findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked
                val editor = pref.edit()
                editor.putBoolean("pref_call_vibrate_sound", findViewById<SwitchCompat>(R.id.cb_option_vibrate).isChecked)
                editor.apply()
                setOptionVibrateText()
            }
        }
    }

    /**
     * Each tap in the list saves immediately, without waiting for "Done". One editor is reused for
     * every tap while the dialog is open. Each index from 0 to 5 sets talk_time, so the value
     * saved is always the one for the entry tapped.
     */
    private fun CreateTalkTimeDialog() {
        val editor = pref.edit()
        // Picks 0 to 4 store plain seconds, e.g. 30 for "30s"; "None" keeps this starting value.
        var talk_time = 15 * 1000
        val alert_builder = AlertDialog.Builder(this)
        alert_builder.setTitle(R.string.talk_time)
        alert_builder.setSingleChoiceItems(talk_values, checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_10s)
                    checkedItem = 0
                    talk_time = 10
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_20s)
                    checkedItem = 1
                    talk_time = 20
                }
                2 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_30s)
                    checkedItem = 2
                    talk_time = 30
                }
                3 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_40s)
                    checkedItem = 3
                    talk_time = 40
                }
                4 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.time_50s)
                    checkedItem = 4
                    talk_time = 50
                }
                // "None": the starting value, a talk time no call reaches.
                5 -> {
                    findViewById<TextView>(R.id.tv_talk_time_desc).setText(R.string.none)
                    checkedItem = 5
                    talk_time = 15 * 1000
                }
            }
            // The index is stored next to the value so that onCreate can restore both the label
            // and the dialog's checked item.
            editor.putInt("pref_call_talk_time", talk_time)
            editor.putInt("pref_call_talk_order", checkedItem)
            editor.apply()
        }
        alert_builder.setPositiveButton("Done") { dialog, which ->
            dialog.dismiss()
        }
        val alert = alert_builder.create()
        alert.show()
    }

    /**
     * Like the talk-time dialog, this saves on every tap, but it stores milliseconds as a Long.
     * For example, index 2 stores 30 * 1000 = 30000 under "pref_call_ring_time" and 2 under
     * "pref_call_ring_order". The five indices cover every entry in values.
     */
    fun CreateAlertDialogWithRadioButtonGroup() {
        val editor = pref.edit()
        var ring_time = (15 * 1000).toLong()
        val alert_builder = AlertDialog.Builder(this)
        alert_builder.setTitle("Phone call ring time")
        alert_builder.setSingleChoiceItems(values, ring_checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_15s)
                    ring_checkedItem = 0
                    ring_time = (15 * 1000).toLong()
                }
                1 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_20s)
                    ring_checkedItem = 1
                    ring_time = (20 * 1000).toLong()
                }
                2 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_30s)
                    ring_checkedItem = 2
                    ring_time = (30 * 1000).toLong()
                }
                3 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_40s)
                    ring_checkedItem = 3
                    ring_time = (40 * 1000).toLong()
                }
                4 -> {
                    findViewById<TextView>(R.id.tv_ring_desc).setText(R.string.end_call_60s)
                    ring_checkedItem = 4
                    ring_time = (60 * 1000).toLong()
                }
            }
            editor.putLong("pref_call_ring_time", ring_time)
            editor.putInt("pref_call_ring_order", ring_checkedItem)
            editor.apply()
        }
        alert_builder.setPositiveButton("Done") { dialog, which ->
            dialog.dismiss()
        }
        val alert = alert_builder.create()
        alert.show()
    }

    /**
     * Only a confirmed result for request code 5 is handled. A cancelled picker or null data
     * leaves every setting unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == 5) {
            val uri: Uri
            if (data != null) {
                // A missing pick (e.g. silent) falls back to the bundled tone
                uri = try {
                    // A null extra is turned into an exception so that the catch block supplies
                    // the fallback URI.
                    data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                            ?: throw IllegalStateException("no ringtone picked")
                } catch (ex: IllegalStateException) {
                    Uri.parse("android.resource://" + packageName + "/" + R.raw.phobos)
                }
                val picked_ring = RingtoneManager.getRingtone(this, uri)
                val ring_title = picked_ring.getTitle(this)
                findViewById<TextView>(R.id.tv_sound_desc).text = ring_title
                val editor = pref.edit()
                // The title is saved with the URI, so onCreate can show it directly from the
                // preferences.
                editor.putString("pref_call_ring_title", ring_title)
                editor.putString("pref_call_ring_uri", uri.toString())
                editor.apply()
                // The picker preselects this one next time.
                ringtone_uri = uri
            }
        }
    }

    /**
     * These fields are shared by every instance of the activity and last as long as the process.
     * onCreate overwrites both indices from the preferences, so the initial values only matter
     * before the first onCreate runs.
     */
    companion object {
        var values = arrayOf<CharSequence>("15s", "20s", "30s", "40s", "60s")
        var talk_values = arrayOf<CharSequence>("10s", "20s", "30s", "40s", "50s", "None")
        var ring_checkedItem = 0
        var checkedItem = 5
        var ringtone_uri: Uri? = null
    }

    /**
     * Read in onCreate. The property is initialised when the activity is constructed, so it is
     * already set by then.
     */
    private val PREFS_NAME = "fake_data"
}
