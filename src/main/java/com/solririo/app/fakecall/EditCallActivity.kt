/*
 * Lets the user fill in a caller name, number, photo, audio, device style and start time, then
 * records the call and schedules an alarm broadcast to AlarmReceiver for that time. Results from
 * the contact picker, gallery, SelectDeviceActivity, SetTimeActivity and AudioActivity come back
 * through onActivityResult, which fills the form and the shared companion state that
 * setNotification later reads. Actions that need a runtime permission first set one of the
 * *Selected flags, so onRequestPermissionsResult can resume the right action once the grant
 * arrives. A native banner ad is loaded within a daily count and a post-click cooldown; otherwise
 * a MoPub banner and a store link are shown instead.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.solririo.app.fakecall.model.CallDetails
import com.solririo.app.fakecall.model.DeviceDetails
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

import kotlinx.android.synthetic.main.activity_edit_call.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EditCallActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var nativeBannerAd: NativeBannerAd
    private lateinit var nativeAdLayout: NativeAdLayout
    private lateinit var adView: LinearLayout
    lateinit var moPubView: MoPubView

    /**
     * Companion state outlives each activity instance and is shared by onCreate, onActivityResult
     * and setNotification; db and pref are assigned in onCreate, so nothing may use them before it
     * has run.
     */
    companion object {
        /**
         * Epoch milliseconds at which the alarm fires; scheduleDate is the same moment formatted
         * by setDate, and that string is what gets saved with the call.
         */
        var scheduleTime: Long = 0
        /**
         * These flags record which action was waiting on the storage permission;
         * onRequestPermissionsResult tests them in the order audio, settings, image, call and runs
         * only the first one that is true.
         */
        var imageSelected = false
        var callSelected = false
        var settingsSelected = false
        var audioSelected = false
        internal var hasPermission = false
        private const val ARG_SECTION_NUMBER = "section_number"
        lateinit var db: CallHistoryDBOpenHelper
        lateinit var pref: SharedPreferences
        lateinit var scheduleDate: String
        /**
         * Photo for the caller; null means no photo, and setNotification then stores the
         * "no_photo" marker instead.
         */
        var uri: Uri? = null

        /**
         * Each request code is distinct so the result callbacks can route on it; REQUEST_STORAGE
         * is shared by four actions, which the *Selected flags tell apart.
         */
        private var PICK_CONTACT: Int = 1
        private var REQUEST_DATE_SET: Int = 3
        private var REQUEST_AUDIO: Int = 4
        private var REQUEST_DEVICE: Int = 5
        private var REQUEST_CONTACT: Int = 2
        private var REQUEST_STORAGE: Int = 6
        private var RESULT_LOAD_IMG = 8
        /**
         * Preferences file holding the form values, device choice, call counter and ad counters.
         */
        private var PREFS_NAME = "fake_data"

        /**
         * Stay at these defaults until AudioActivity returns a choice, and keep their values
         * across later calls.
         */
        var audioPath = "none"
        var audioName = "None"
        var scheduleText = "now"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_call)
        db = CallHistoryDBOpenHelper(this)
        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Defaults the start time to three seconds from now, so tapping call without choosing a
        // time rings almost at once.
        scheduleTime = System.currentTimeMillis() + 3000
        scheduleDate = setDate(scheduleTime)
        val b = intent.extras
        // Reuses the cached device list when one exists; otherwise getDeviceList builds it and
        // stores it in AppData.
        val mDeviceArrayList: ArrayList<DeviceDetails> = if (AppData.mDeviceArrayList.size > 0)
            AppData.mDeviceArrayList
        else
            getDeviceList()
        // When started with extras, the form is prefilled from them and the device index is
        // written to prefs, because setNotification reads the device position from there. pos must
        // be a valid index into the list, which has seven entries when built here.
        if (b != null) {
            val cName = b.getString("name")
            // The number extra is required; !! throws if it is absent.
            val cNo = b.getString("number")!!
            val pos = b.getInt("device")
            val editor = pref.edit()
            editor.putInt("pref_device_pos", pos)
            editor.putString("pref_device_name", mDeviceArrayList[pos].name)
            editor.putString("pref_schedule_text", "now")
            editor.apply()
            tvSelectedDevice.text = mDeviceArrayList[pos].name
            tf_name.setText(cName)
            tf_phone_numbers.setText(cNo)
            val image = b.getString("image")
            // "no_photo" is the same marker setNotification stores when there is no photo.
            if (image != "no_photo") {
                uri = Uri.parse(image)
                ivDefaultImage.visibility = View.INVISIBLE
                ivContactImage.visibility = View.VISIBLE
                ivRemoveImage.visibility = View.VISIBLE
                Glide.with(this)
                        .load(uri).error(R.drawable.ic_add_contact)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivContactImage)
            } else {
                ivContactImage.visibility = View.INVISIBLE
                ivRemoveImage.visibility = View.INVISIBLE
                ivDefaultImage.visibility = View.VISIBLE
            }
        } else {
            // Without extras, the labels show the last saved device and audio names, or the
            // resource defaults.
            tvSelectedDevice.text = pref.getString("pref_device_name", resources.getString(R.string.samsung_s7))
            tvAudioName.text = pref.getString("pref_device_audio_name", resources.getString(R.string.none))
        }
        initFacebookBanner()
        btn_view_contact.setOnClickListener(this)
        LtAddVoice.setOnClickListener(this)
        LtSelectDevice.setOnClickListener(this)
        LtTime.setOnClickListener(this)
        btCall.setOnClickListener(this)
        LtSettings.setOnClickListener(this)
        ivDefaultImage.setOnClickListener(this)
        ivContactImage.setOnClickListener(this)
        LtAdQuotes.setOnClickListener(this)
        ivRemoveImage.setOnClickListener(this)
    }


    /**
     * Chooses between the native banner and the MoPub fallback. Within four hours of the last
     * recorded ad click, or once today's count exceeds 10, the native ad is skipped; otherwise it
     * is loaded and the listener counts it. Example: a click stored at 09:00 plus 1000*60*60*4 =
     * 14,400,000 ms suppresses the native ad until 13:00.
     */
    private fun initFacebookBanner() {
        LtAddFragment.visibility = View.VISIBLE
        nativeBannerAd = NativeBannerAd(this, resources.getString(R.string.facebook_first_native_banner_id))
        val nativeAdListener: NativeAdListener = object : NativeAdListener {
            // On any load failure, the store link becomes visible and the MoPub banner is
            // requested.
            override fun onError(ad: Ad, adError: AdError) {
                LtAdQuotes.visibility = View.VISIBLE
                initMopubBannerAd()
            }

            override fun onAdLoaded(ad: Ad) {
                // Only the ad instance this activity loaded may be inflated; any other callback
                // leaves the store link visible.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    // Race condition, load state has changed.
                    LtAdQuotes.visibility = View.VISIBLE
                    return
                }
                LtAdQuotes.visibility = View.INVISIBLE
                inflateAd()
                // Keeps a per-day impression count: on a new day of the year the count restarts at
                // 1; on the same day it increments, e.g. stored day 120 with count 3 and today 120
                // gives 4.
                val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                val lastAdShownOnDay = pref.getInt("banner_ad_shown_day", 0)
                val editor1 = pref.edit()
                if (lastAdShownOnDay != currentDay) {
                    editor1.putInt("banner_ad_shown_day", currentDay)
                    editor1.putInt("banner_ad_count", 1)
                } else {
                    val adCount = pref.getInt("banner_ad_count", 0)
                    editor1.putInt("banner_ad_count", adCount + 1)
                }
                editor1.apply()
            }

            override fun onLoggingImpression(p0: Ad?) {

            }

            override fun onMediaDownloaded(p0: Ad?) {
            }

            // The stored click time drives the four-hour cooldown checked in initFacebookBanner.
            override fun onAdClicked(p0: Ad?) {
                val editor = pref.edit()
                val time = System.currentTimeMillis()
                Log.d("adcount", "is clicked")
                editor.putLong("banner_ad_click_time", time)
                editor.apply()
            }

        }
        // Register the listener
        nativeBannerAd.setAdListener(nativeAdListener)
        // getFacebookShowCount also resets the stored count to 0 when the day has changed, so the
        // first check each day sees 0.
        val count = getFacebookShowCount()
        if (pref.getLong("banner_ad_click_time", 0) != 0L) {
            if (pref.getLong("banner_ad_click_time", 0) + (1000 * 60 * 60 * 4) > System.currentTimeMillis()) {
                LtAdQuotes.visibility = View.VISIBLE
                initMopubBannerAd()
                return
            }
        }
        // A count of 10 still loads the native ad; 11 or more falls back to MoPub.
        if (count <= 10) {
            // Fetch an ad
            nativeBannerAd.loadAd()
        } else {
            LtAdQuotes.visibility = View.VISIBLE
            Log.d("adcount", "is " + pref.getInt("banner_ad_count", 0))
            initMopubBannerAd()
        }
    }

    /**
     * Binds the loaded native ad into the native_banner_ad_container layout. unregisterView runs
     * first so any earlier view binding is dropped before the new one is registered.
     */
    private fun inflateAd() {
        nativeBannerAd.unregisterView()

        // Add the Ad view into the ad container.
        nativeAdLayout = findViewById(R.id.native_banner_ad_container)
        val inflater = LayoutInflater.from(this)
        // Inflate the Ad view.
        adView = inflater.inflate(R.layout.native_banner_layout, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adView)

        // Add the AdOptionsView
        val adChoicesContainer = adView.findViewById<RelativeLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(this, nativeBannerAd, nativeAdLayout)
        // The choices container is cleared before the options view is added, so repeated inflation
        // never stacks several option views.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val adIcon = adView.findViewById<AdIconView>(R.id.native_icon_view)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdTitle.text = nativeBannerAd.advertiserName
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.visibility = if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeBannerAd.adCallToAction
        nativeAdSocialContext.text = nativeBannerAd.adSocialContext
        sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

        // Register the CTA button to listen for clicks.
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdCallToAction)
        nativeBannerAd.registerViewForInteraction(adView as View, adIcon as MediaView, clickableViews)
    }

    /**
     * Each id equals its list position, which is the value stored as pref_device_pos and passed
     * around as the device index. The result is also cached in AppData so later launches skip
     * rebuilding it.
     */
    private fun getDeviceList(): ArrayList<DeviceDetails> {
        val mDeviceArrayList = ArrayList<DeviceDetails>()
        mDeviceArrayList.add(DeviceDetails(0, R.drawable.screenshot_samsung, getString(R.string.samsung_s7)))
        mDeviceArrayList.add(DeviceDetails(1, R.drawable.xioami_9_screenshot, getString(R.string.xiaomi_9)))
        mDeviceArrayList.add(DeviceDetails(2, R.drawable.screenshot_moto, getString(R.string.nougat)))
        mDeviceArrayList.add(DeviceDetails(3, R.drawable.screenshot_ios, getString(R.string.ios)))
        mDeviceArrayList.add(DeviceDetails(4, R.drawable.screenshot_oppo, getString(R.string.oppo)))
        mDeviceArrayList.add(DeviceDetails(5, R.drawable.screenshot_s10, getString(R.string.s10)))
        mDeviceArrayList.add(DeviceDetails(6, R.drawable.ios_slide, getString(R.string.ios)))
        AppData.mDeviceArrayList = mDeviceArrayList
        return mDeviceArrayList

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The Up arrow finishes with RESULT_OK so the caller gets a success result.
            android.R.id.home -> {
                setResult(Activity.RESULT_OK)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Opens a store listing through the market scheme; when no app can handle it,
            // ActivityNotFoundException is caught and a toast is shown instead.
            R.id.LtAdQuotes -> {
                val uri = Uri.parse("market://details?id=com.unit.attitude.quotes")
                val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(myAppLinkToMarket)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show()
                }
            }
            // The flags are set before requestPerm because, when the permission is missing, the
            // action only runs later from onRequestPermissionsResult.
            R.id.LtAddVoice -> {
                audioSelected = true
                callSelected = false
                settingsSelected = false
                if (requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                    launchAudioActivity()

            }
            R.id.LtSelectDevice -> {
                audioSelected = false
                callSelected = false
                settingsSelected = false
                val intents = Intent(this, SelectDeviceActivity::class.java)
                startActivityForResult(intents, REQUEST_DEVICE)
            }
            // Both the placeholder and the current photo open the gallery, so the user can add or
            // replace the image with the same tap.
            R.id.ivDefaultImage -> {
                imageSelected = true
                audioSelected = false
                settingsSelected = false
                callSelected = false
                if (requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                    pickFromGallery()
            }
            // Choosing a time needs no permission; the result arrives under REQUEST_DATE_SET.
            R.id.LtTime -> {
                val intents = Intent(this, SetTimeActivity::class.java)
                startActivityForResult(intents, REQUEST_DATE_SET)
            }
            R.id.ivContactImage -> {
                imageSelected = true
                audioSelected = false
                settingsSelected = false
                callSelected = false
                if (requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                    pickFromGallery()
            }
            // Contacts use their own request code, so no flag is needed to resume selectContact.
            R.id.btn_view_contact -> if (requestPerm(android.Manifest.permission.READ_CONTACTS, REQUEST_CONTACT))
                selectContact()
            R.id.btCall -> {
                callSelected = true
                imageSelected = false
                audioSelected = false
                settingsSelected = false
                // Name and number are validated before any permission request, so an empty form
                // never reaches saveData.
                if (tf_name.text.toString().isEmpty()) {
                    Toast.makeText(this, R.string.valid_name, Toast.LENGTH_SHORT).show()
                    return
                }
                if (tf_phone_numbers.text.toString().isEmpty()) {
                    Toast.makeText(this, R.string.valid_no, Toast.LENGTH_SHORT).show()
                    return
                }
                // set the notification
                if (requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                    saveData()
            }
            R.id.LtSettings -> {
                callSelected = false
                audioSelected = false
                settingsSelected = true
                if (requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)) {
                    val intents = Intent(this, SettingsActivity::class.java)
                    startActivity(intents)
                }
            }
            // Clearing uri makes setNotification store "no_photo"; the remove icon is GONE until a
            // new image is chosen.
            R.id.ivRemoveImage -> {
                uri = null
                ivDefaultImage.visibility = View.VISIBLE
                ivContactImage.visibility = View.INVISIBLE
                ivRemoveImage.visibility = View.GONE
            }
        }

    }

    /**
     * Saves the form to prefs, then schedules the call. On Android M and later, if the app cannot
     * draw overlays, it opens the overlay settings screen instead, and nothing is scheduled on
     * this pass; the user has to tap call again after granting it.
     */
    private fun saveData() {
        val editor = pref.edit()
        editor.putString("pref_number", tf_phone_numbers.text.toString())
        editor.putString("pref_name", tf_name.text.toString())
        editor.putString("pref_photo", uri.toString())
        editor.apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intents = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                startActivity(intents)
            } else
                setNotification()
        } else
            setNotification()
    }

    /**
     * The picked image comes back under RESULT_LOAD_IMG.
     */
    private fun pickFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, RESULT_LOAD_IMG)
    }

    /**
     * Shown when storage access is denied during a call request. OK asks again, and since
     * callSelected is still true a grant leads to saveData.
     */
    private fun showdialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(R.string.fake_sound)
        alertDialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
            requestPerm(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)
            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialogBuilder.create().show()

    }

    /**
     * Uses pref_call_count as the call id: it becomes the database id, the call_id extra and the
     * PendingIntent request code, and is then incremented. Example: a count of 5 saves call 5 with
     * request code 5 and stores 6. Distinct request codes keep each scheduled PendingIntent
     * separate.
     */
    private fun setNotification() {
        var id = pref.getInt("pref_call_count", 0)
        val pos = pref.getInt("pref_device_pos", 0)
        val myIntent = Intent(this, AlarmReceiver::class.java)
        val bundle = Bundle()
        bundle.putInt("call_id", id)
        bundle.putInt("pref_device_pos", pref.getInt("pref_device_pos", 0))
        myIntent.putExtras(bundle)
        // "no_photo" marks a call without a photo, matching the check in onCreate.
        val photoUri = if (uri != null) uri.toString() else "no_photo"
        val name = tf_name.text.toString()
        val no = tf_phone_numbers.text.toString()
        Log.d("DB1", "photo ${uri.toString()}audio ${audioPath}device pos ${pref.getInt("pref_device_pos", 0)} date is ${scheduleDate}audio $audioPath")
        val rowId = db.saveData(id, name, no, scheduleDate, pos, photoUri, audioPath)
        // When the insert fails, it returns before any alarm is set, so the counter and the form
        // stay unchanged.
        if (rowId == -1L)
            return
        val callDetails = CallDetails(id, name, no, scheduleDate, pos, photoUri, audioPath)
        // Added to the in-memory list as well, so code reading AppData sees the call without
        // reloading the database.
        AppData.mCallArrayList.add(callDetails)
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(this, id, myIntent, 0)
        val alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Picks the alarm API by SDK level: exact and allowed while idle on M+, exact on KitKat+,
        // and plain set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)
        id++
        val editor = pref.edit()
        editor.putInt("pref_call_count", id)
        editor.apply()
        // Remaining time in whole seconds with integer division, e.g. 2,999 ms left shows "2
        // Seconds"; a time already past shows the fixed message.
        val time = scheduleTime - System.currentTimeMillis()
        Log.d("AlarmReceiver", " call count is $id")
        if (time >= 0) {
            Log.d("Time2", " $time")
            Toast.makeText(this, "Call Starts in " + time / 1000 + " Seconds", Toast.LENGTH_SHORT).show()
        } else
            Toast.makeText(this, "Call Starts in 2 Seconds", Toast.LENGTH_SHORT).show()
        // Resets the form for the next call: fields, schedule back to now plus three seconds, and
        // photo are cleared, while the audio and device choices are kept.
        tf_name.text.clear()
        tf_phone_numbers.text.clear()
        editor.putString("pref_schedule_text", "now")
        editor.apply()
        tvTimeSet.text = "Now"
        scheduleTime = System.currentTimeMillis() + 3000
        scheduleDate = setDate(scheduleTime)
        scheduleText = "now"
        uri = null
        ivDefaultImage.visibility = View.VISIBLE
        ivContactImage.visibility = View.INVISIBLE
        ivRemoveImage.visibility = View.GONE
    }

    private fun launchAudioActivity() {
        val intent = Intent(this, AudioActivity::class.java)
        // Passes the URI read grant flag along with the audio picker intent.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivityForResult(intent, REQUEST_AUDIO)
    }

    private fun selectContact() {
        // Picks a contact row; the result arrives under PICK_CONTACT.
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, PICK_CONTACT)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For a picked contact, the display name and _ID are read from its row; the id is kept
        // only when both the _ID and HAS_PHONE_NUMBER columns are present.
        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            var id: String? = ""
            var phoneNo: String? = ""
            var name: String? = ""
            var contactUri: Uri? = null
            if (data != null) {
                val contactData = data.data
                val cr: ContentResolver?
                cr = this.contentResolver
                val c = cr?.query(contactData!!, null, null, null, null)
                var idx = -1
                if (c != null) {
                    if (c.moveToFirst()) {
                        idx = c.getColumnIndex(ContactsContract.Contacts._ID)
                        val columnHasPhoneNumber = c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                        val columnDisplayName = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                        name = if (columnDisplayName != -1) c.getString(columnDisplayName) else ""
                        id = if (columnHasPhoneNumber != -1 && idx != -1) c.getString(idx) else ""
                    }
                    c.close()
                }
                if (idx != -1 && id != "") {
                    // Takes the first phone row for that contact id, or "" when there is none.
                    val pCur = cr?.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null)
                    val columnPhoneNumber = if (pCur != null && pCur.moveToFirst())
                        pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)
                    else
                        -1
                    phoneNo = if (pCur != null && columnPhoneNumber != -1) pCur.getString(columnPhoneNumber) else ""
                    pCur?.close()

                }
                if (idx != -1 && id != "") {
                    // Builds the contact's photo URI when a photo data row exists for it.
                    val pCur = cr?.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null)
                    if (pCur != null) {
                        if (pCur.moveToFirst()) {
                            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, java.lang.Long.parseLong(id!!))
                            uri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
                        }
                    }
                    pCur?.close()
                }

            }
            // uri is finally taken from getPhotoUri, which repeats the photo-row check; it is null
            // when the contact has no photo or the lookup throws.
            uri = getPhotoUri(id ?: "")
            tf_name.setText(name)
            tf_phone_numbers.setText(phoneNo)
            Log.d("URI", "uri $contactUri")
            // Photo and remove icon are shown together, or the placeholder alone.
            if (uri != null) {
                ivDefaultImage.visibility = View.INVISIBLE
                ivContactImage.visibility = View.VISIBLE
                ivRemoveImage.visibility = View.VISIBLE
                Glide.with(this)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivContactImage)
            } else {
                ivContactImage.visibility = View.INVISIBLE
                ivRemoveImage.visibility = View.INVISIBLE
                ivDefaultImage.visibility = View.VISIBLE
            }
        } else if (requestCode == REQUEST_DATE_SET) {
            if (data != null) {
                scheduleDate = data.getStringExtra("date_set")
                // date_set_m carries the epoch milliseconds for the alarm, while date_set carries
                // the formatted string saved with the call.
                scheduleTime = data.getLongExtra("date_set_m", 3000)
                scheduleText = data.getStringExtra("date_set_text")
            }
            tvTimeSet.text = scheduleText
        } else if (requestCode == REQUEST_AUDIO) {
            if (data != null) {
                // Stored in the companion so setNotification saves this audio with every later
                // call.
                audioPath = data.getStringExtra("audio")
                audioName = data.getStringExtra("name")
                tvAudioName.text = audioName
            }
        } else if (requestCode == REQUEST_DEVICE) {
            // Only the label is updated here; setNotification reads the device position from
            // prefs.
            if (data != null)
                tvSelectedDevice.text = data.getStringExtra("device_name")
        } else if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && data != null) {
            uri = data.data
            if (uri != null) {
                ivDefaultImage.visibility = View.INVISIBLE
                ivContactImage.visibility = View.VISIBLE
                ivRemoveImage.visibility = View.VISIBLE
                // Resized to 200 by 200 before being shown in the contact image view.
                Glide.with(this).load(uri).override(200, 200).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivContactImage)
            } else {
                ivContactImage.visibility = View.INVISIBLE
                ivRemoveImage.visibility = View.INVISIBLE
                ivDefaultImage.visibility = View.VISIBLE
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onDestroy() {
        super.onDestroy()

    }

    private fun getPhotoUri(id: String): Uri? {
        try {
            val cur = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    null, ContactsContract.Data.CONTACT_ID + "=" + id + " AND "
                    + ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null)
                    ?: return null
            if (!cur.moveToFirst()) {
                cur.close()
                return null
            }
            cur.close()

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        val person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, java.lang.Long.parseLong(id))
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
    }

    /**
     * 24-hour "HH:mm:ss MM/dd/yyyy" in the device's default time zone; this string is what gets
     * stored as the call's date.
     */
    private fun setDate(date: Long): String {
        @SuppressLint("SimpleDateFormat") val preFormat = SimpleDateFormat("HH:mm:ss MM/dd/yyyy")
        return preFormat.format(Date(date))
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so the caller's action runs later from
     * onRequestPermissionsResult.
     */
    private fun requestPerm(permString: String, reqCode: Int): Boolean {
        hasPermission = false
        if (ActivityCompat.checkSelfPermission(this, permString) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(arrayOf(permString), reqCode)
        } else
            hasPermission = true

        return hasPermission
    }


    /**
     * Each request asks for a single permission, so only the first entry of permissions and
     * grantResults is inspected; an empty result, such as a cancelled request, is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CONTACT -> {
                if (grantResults.isEmpty())
                    return
                if (permissions[0] == Manifest.permission.READ_CONTACTS) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true
                        selectContact()
                    }
                }
            }
            REQUEST_STORAGE -> {
                if (grantResults.isEmpty())
                    return
                if (permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true
                    if (audioSelected)
                        launchAudioActivity()
                    else if (settingsSelected) {
                        val intents = Intent(this, SettingsActivity::class.java)
                        startActivity(intents)
                    } else if (imageSelected)
                        pickFromGallery()
                    else if (callSelected)
                        saveData()
                } else if (callSelected) {
                    showdialog()
                }
            }

        }
    }

    /**
     * Returns today's native-ad count. On a new day it stores the current day and a count of 0,
     * and returns 0.
     */
    private fun getFacebookShowCount(): Int {
        val editor = pref.edit()
        var adCount = 0
        val lastAdShownOnDay = pref.getInt("banner_ad_shown_day", 0)
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        if (currentDay != lastAdShownOnDay) {
            editor.putInt("banner_ad_shown_day", currentDay)
            editor.putInt("banner_ad_count", 0)
            editor.apply()
        } else
            adCount = pref.getInt("banner_ad_count", 0)
        return adCount
    }

    /**
     * Creates a new MoPubView on each call and adds it to the ad container. The listener only
     * toggles the store link: hidden once a banner loads, shown again if it fails.
     */
    private fun initMopubBannerAd() {
        LtAddFragment.visibility = View.VISIBLE
        moPubView = MoPubView(this)
        moPubView.adUnitId = resources.getString(R.string.mopub_id)
        LtAddFragment.addView(moPubView)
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
