/*
 * Collects a fake caller's name, number, optional photo, ringtone audio, device skin and start
 * time, then saves each call to the call-history database and schedules an exact AlarmManager
 * broadcast to AlarmReceiver for the chosen moment. Form state lives in the companion object:
 * preferences, database helper, photo uri, schedule values and the selection flags. Because of
 * this, activity results and permission callbacks can resume whichever action was waiting on
 * storage access. onAttach must run before onCreate and onCreateView, which set db and pref; the
 * ad and click code reads pref. Ad handling picks a native banner or a MoPub fallback when the
 * view is built, and may offer an interstitial after a call is scheduled far enough ahead.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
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
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.solririo.app.fakecall.model.CallDetails
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Handles every tap on the form itself through onClick, dispatching by view id.
 */
class CallFragment : Fragment(), View.OnClickListener {
    /**
     * Created only inside initMopubBannerAd, which builds and adds a fresh MoPubView each time it
     * runs.
     */
    lateinit var moPubView: MoPubView
    lateinit var tvSelectedDevice: TextView
    lateinit var tvAudioName: TextView
    lateinit var tvTimeSet: TextView
    /**
     * Placeholder promo that stays visible whenever no banner ad is showing; tapping it opens a
     * store listing.
     */
    lateinit var LtAdQuotes: RelativeLayout
    /**
     * Holds the page index taken from the fragment arguments in onCreate.
     */
    private var pageViewModel: PageViewModel? = null
    /**
     * Set in onAttach(Context); the ad constructors use this context.
     */
    private var mContext: Context? = null
    /**
     * Set in the Activity overload of onAttach; dialogs, ad inflation and the MoPub view use it.
     */
    private var aContext: Activity? = null
    private lateinit var nativeBannerAd: NativeBannerAd
    lateinit var adView: LinearLayout
    private lateinit var nativeAdLayout: NativeAdLayout
    lateinit var ltAdFragment: LinearLayout
    lateinit var nativeContainer: NativeAdLayout
    /**
     * Loaded once per view creation; it is only shown through showAdDialog after setNotification
     * checks isAdLoaded.
     */
    lateinit var interstitialAd: InterstitialAd

    /**
     * The database helper goes into the shared companion field, so it needs an attached activity
     * here, since activity!! throws otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = CallHistoryDBOpenHelper(activity!!)
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java).apply {
            // Falls back to index 1 when the fragment has no arguments or no section number.
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_call, container, false)
        val btnViewContact = root.findViewById<ImageButton>(R.id.btn_view_contact)
        val ivDefaultImage = root.findViewById<ImageView>(R.id.ivDefaultImage)
        val ivRemoveImage = root.findViewById<ImageView>(R.id.ivRemoveImage)
        val ivContactImage = root.findViewById<CircleImageView>(R.id.ivContactImage)
        val btCall = root.findViewById<Button>(R.id.btCall)
        val LtAddVoice = root.findViewById<RelativeLayout>(R.id.LtAddVoice)
        val LtSelectDevice = root.findViewById<RelativeLayout>(R.id.LtSelectDevice)
        val LtTime = root.findViewById<RelativeLayout>(R.id.LtTime)
        val LtSettings = root.findViewById<RelativeLayout>(R.id.LtSettings)
        tvAudioName = root.findViewById(R.id.tvAudioName)
        tvSelectedDevice = root.findViewById(R.id.tvSelectedDevice)
        tvTimeSet = root.findViewById(R.id.tvTimeSet)
        ltAdFragment = root.findViewById(R.id.LtAddFragment)
        nativeContainer = root.findViewById(R.id.native_banner_ad_container)
        LtAdQuotes = root.findViewById(R.id.LtAdQ)

        // The default start time is three seconds from now, so a call saved without visiting the
        // time screen rings almost at once; scheduleDate formats the same instant for the database
        // row.
        scheduleTime = System.currentTimeMillis() + (3000)
        scheduleDate = setDate(scheduleTime)
        // pref must be assigned here, before the ad setup and any click, because all of them read
        // this companion field.
        pref = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        tvSelectedDevice.text = pref.getString("pref_device_name", resources.getString(R.string.samsung_s7))
        tvAudioName.text = pref.getString("pref_device_audio_name", resources.getString(R.string.none))
        // Restores the last chosen audio; "none" stands for no audio when nothing was ever saved.
        audioPath = pref.getString("pref_device_audio_path", "none")!!
        val edit = pref.edit()
        // Resets the stored schedule text to "now" to match the fresh three-second default above.
        edit.putString("pref_schedule_text", "now")
        edit.apply()

        btnViewContact.setOnClickListener(this)
        LtAddVoice.setOnClickListener(this)
        LtSelectDevice.setOnClickListener(this)
        LtTime.setOnClickListener(this)
        btCall.setOnClickListener(this)
        LtSettings.setOnClickListener(this)
        ivDefaultImage.setOnClickListener(this)
        ivContactImage.setOnClickListener(this)
        LtAdQuotes.setOnClickListener(this)
        ivRemoveImage.setOnClickListener(this)

        // Asks for storage access up front; when the answer comes back, onRequestPermissionsResult
        // acts on whichever selection flag is currently set.
        requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE);

        // The banner is chosen before the interstitial starts loading; both run asynchronously and
        // report through their listeners.
        initFacebookBanner()
        loadInterstitial()

        return root
    }

    /**
     * Starts a background load; setNotification later offers the ad only if isAdLoaded reports
     * true.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(mContext, resources.getString(R.string.facebook_interstitial_id))
        interstitialAd.loadAd()

    }

    /**
     * Limits the interstitial to once per 24 hours (86,400,000 ms). For example, if the ad was
     * displayed at time T, any call before T + 86,400,000 returns without showing it. A stored
     * value of 0 means it has never been shown.
     */
    private fun showInterstitial() {
        if (pref.getLong("ad_shown_time", 0) != 0L) {
            val adTime = pref.getLong("ad_shown_time", 0)
            val dur = System.currentTimeMillis()
            if ((adTime + 86400000) > dur) {
                return
            }
        }
        interstitialAd.show()
        interstitialAd.setAdListener(object : InterstitialAdListener {
            // Records the display time that both this method and setNotification compare against
            // the 24-hour window.
            override fun onInterstitialDisplayed(ad: Ad) {
                val time = System.currentTimeMillis()
                val editor = pref.edit()
                editor.putLong("ad_shown_time", time)
                editor.apply()
            }

            override fun onInterstitialDismissed(ad: Ad) {

            }

            override fun onLoggingImpression(ad: Ad) {

            }

            override fun onAdLoaded(ad: Ad) {

            }

            override fun onAdClicked(ad: Ad) {

            }

            override fun onError(ad: Ad, adError: AdError) {

            }

        })
    }

    /**
     * The dialog cannot be cancelled, so its only OK button is the way out, and pressing it always
     * attempts the interstitial.
     */
    private fun showAdDialog() {
        val alert = AlertDialog.Builder(aContext)
        alert.setMessage(R.string.ad_alert)
        alert.setCancelable(false)
        alert.setPositiveButton(R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                showInterstitial()
                dialog.dismiss()

            })
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Chooses between the native banner and the MoPub fallback. The listener is attached before
     * loadAd so no callback is missed. A click within the last four hours or too many loads today
     * sends the fragment straight to the fallback.
     */
    private fun initFacebookBanner() {
        nativeBannerAd =
            NativeBannerAd(mContext, resources.getString(R.string.facebook_first_native_banner_id))
        nativeBannerAd.setAdListener(object : AdListener, NativeAdListener {
            // On a failed native load, the placeholder is shown and the MoPub banner is tried
            // instead.
            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                LtAdQuotes.setVisibility(View.VISIBLE)
                initMopubBannerAd(ltAdFragment)
            }

            // On success, the placeholder is hidden, the ad is inflated and today's load count is
            // raised. Example: getFacebookShowCount has already stored today with count 0, so the
            // first load of the day writes 1 and the next one writes 2. The shownDay != currentDay
            // branch only applies if the day changed between the request and this callback.
            override fun onAdLoaded(ad: Ad) {
                // Ad loaded callback
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    LtAdQuotes.setVisibility(View.VISIBLE)
                    return
                }
                LtAdQuotes.setVisibility(View.INVISIBLE)
                inflateAd(nativeBannerAd, nativeContainer)
                val cal = Calendar.getInstance();
                val shownDay = pref.getInt("banner_ad_shown_day", 0)
                val currentDay = cal.get(Calendar.DAY_OF_YEAR)
                val edit = pref.edit()
                if (shownDay!=currentDay){
                    edit.putInt("banner_ad_shown_day",currentDay)
                    edit.putInt("banner_ad_count",1)
                }else{
                    var count = pref.getInt("banner_ad_count",0)
                    edit.putInt("banner_ad_count",count+1)
                }
                edit.apply()
            }

            // The click time stored here makes the next four hours of view creations skip the
            // native banner.
            override fun onAdClicked(ad: Ad?) {
                // Ad clicked callback
                val t = System.currentTimeMillis()
                val edit = pref.edit()
                Log.d("adcount","is clicked")
                edit.putLong("banner_ad_click_time",t)
                edit.apply()
            }

            override fun onLoggingImpression(ad: Ad?) {
                // Ad impression logged callback
            }

            override fun onMediaDownloaded(ad: Ad?) {
                // Native ad finished downloading all assets
            }
        })
        // The count is read first because getFacebookShowCount also resets the daily counter on a
        // new day; that reset still happens when the click cooldown below returns early.
        val count = getFacebookShowCount()

        if (pref.getLong("banner_ad_click_time", 0) != 0L) {
            val adTime = pref.getLong("banner_ad_click_time", 0)
            val dur = System.currentTimeMillis()
            // 14,400,000 ms is four hours. While less than that has passed since the last banner
            // click, only the placeholder and the MoPub banner are used.
            if ((adTime + 14400000) > dur) {
                LtAdQuotes.setVisibility(View.VISIBLE)
                initMopubBannerAd(ltAdFragment)
                return
            }
        }
        // Counts 0 through 10 still request a native banner, so after eleven successful loads in
        // one day every later view uses the fallback.
        if (count <= 10) {
            nativeBannerAd.loadAd()
        } else {
            LtAdQuotes.setVisibility(View.VISIBLE)
            Log.d("adcount","is ${pref.getInt("banner_ad_count",0)}")
            initMopubBannerAd(ltAdFragment)
        }

    }

    /**
     * super.onAttach(context) in turn calls the Activity overload when the host is an activity,
     * and that overload sets aContext.
     */
    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onAttach(activity: Activity) {
        aContext = activity
        super.onAttach(activity)
    }

    /**
     * Builds the native banner view inside the given container. unregisterView first detaches any
     * earlier binding of the same ad object, and then the icon view and the call-to-action button
     * are registered.
     */
    private fun inflateAd(nativeBannerAd: NativeBannerAd, nativeAdLayout: NativeAdLayout) {

        nativeBannerAd.unregisterView()

        this.nativeAdLayout = nativeAdLayout

        val inflater = LayoutInflater.from(aContext)
        adView = inflater.inflate(
            R.layout.native_banner_layout,
            nativeAdLayout,
            false
        ) as LinearLayout
        // A newly inflated banner view is added to the container on every load.
        nativeAdLayout.addView(adView)

        val choicesContainer = adView.findViewById<RelativeLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(aContext, nativeBannerAd, nativeAdLayout)
        choicesContainer.removeAllViews()
        // Index 0 places the ad-choices view first within its container, which is cleared just
        // before.
        choicesContainer.addView(adOptionsView, 0)
        val nativeAdIcon = adView.findViewById<AdIconView>(R.id.native_icon_view)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)
        nativeAdTitle.text = nativeBannerAd.advertiserName
        nativeAdCallToAction.visibility =
            if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeBannerAd.adCallToAction
        nativeAdSocialContext.text = this.nativeBannerAd.adSocialContext
        sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

        // Only the call-to-action button is passed as clickable, so taps on the title or labels do
        // nothing.
        val clickableViews = ArrayList<View>()
        clickableViews.add(nativeAdCallToAction)
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews)
    }

    /**
     * Each branch sets the selection flags to say which action is waiting on storage permission,
     * so onRequestPermissionsResult can resume it after a grant.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btn_view_contact) {
            if (requestPerm(Manifest.permission.READ_CONTACTS, REQUEST_CONTACT)) selectContact()
        } else if (v.id == R.id.btCall) {
            // The flags are set before validation so that a later storage grant resumes saveData;
            // a form that fails validation clears callSelected again.
            callSelected = true
            audioSelected = false
            settingsSelected = false
            imageSelected = false
            // The name is checked before the number, so an empty form reports only the missing
            // name.
            if (requireView().findViewById<EditText>(R.id.tf_name).text.toString().isEmpty()) {
                Toast.makeText(activity, R.string.valid_name, Toast.LENGTH_SHORT).show()
                callSelected = false
            } else if (requireView().findViewById<EditText>(R.id.tf_phone_numbers).text.toString().isEmpty()) {
                Toast.makeText(activity, R.string.valid_no, Toast.LENGTH_SHORT).show()
                callSelected = false
            } else if (requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)) {
                saveData()
            }


        } else if (v.id == R.id.LtAddVoice) {
            // imageSelected is not cleared here, but the permission callback checks audioSelected
            // first, so the audio picker still wins.
            audioSelected = true
            callSelected = false
            settingsSelected = false
            if (requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)) launchAudioActivity()
        } else if (v.id == R.id.LtSelectDevice) {
            audioSelected = false
            callSelected = false
            settingsSelected = false
            startActivityForResult(Intent(activity, SelectDeviceActivity::class.java), REQUEST_DEVICE)
        } else if (v.id == R.id.LtTime) {
            startActivityForResult(
                Intent(activity, SetTimeActivity::class.java),
                REQUEST_DATE_SET
            )
        } else if (v.id == R.id.LtSettings) {
            audioSelected = false
            callSelected = false
            // imageSelected is left as it was, but settingsSelected is checked before it in the
            // permission callback.
            settingsSelected = true
            if (requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                startActivity(Intent(activity, SettingsActivity::class.java))
        } else if (v.id == R.id.ivDefaultImage || v.id == R.id.ivContactImage) {
            imageSelected = true
            audioSelected = false
            settingsSelected = false
            callSelected = false
            if (requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)) {
                pickFromGallery()
            }

        } else if (v.id == R.id.LtAdQ) {
            val uri = Uri.parse("market://details?id=com.unit.attitude.quotes")
            val intent1 = Intent(Intent.ACTION_VIEW, uri)
            // A device with no store app throws ActivityNotFoundException, which becomes a toast
            // instead of a crash.
            try {
                startActivity(intent1)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show()
            }

        }else if (v.id == R.id.ivRemoveImage){
            // Clearing the shared uri makes setNotification record "no_photo" as the photo path
            // for the next call.
            uri = null
            val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
            ivDefaultImage.visibility = View.VISIBLE
            val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
            ivContactImage.visibility = View.INVISIBLE
            val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
            ivRemoveImage.visibility = View.GONE
        }
    }

    /**
     * Stores the form in preferences, then schedules the call only if the app may draw over other
     * apps. With no photo, uri is null, and Kotlin's toString on a null Uri? stores the text
     * "null". On API 23+ without overlay permission, the user is sent to the settings screen and
     * nothing is scheduled; Call must be tapped again after granting.
     */
    private fun saveData() {
        val edit = pref.edit()
        edit.putString("pref_number", requireView().findViewById<EditText>(R.id.tf_phone_numbers).text.toString())
        edit.putString("pref_name", requireView().findViewById<EditText>(R.id.tf_name).text.toString())
        edit.putString("pref_photo", uri.toString())
        edit.apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                // send user to the device settings
                Log.d("permission1", "not given")
                val myIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                        "package:" + activity?.packageName
                    )
                )
                startActivity(myIntent)
            }else{
                Log.d("permission1"," given")
                setNotification()
            }
        }else{
            Log.d("permission1", " given1")
            // Below API 23, drawing over other apps needs no runtime grant, so the call is
            // scheduled directly.
            setNotification()
        }
    }

    private fun pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        var intent = Intent(Intent.ACTION_PICK)
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.type = "image/*"
        // Launching the Intent
        startActivityForResult(intent, RESULT_LOAD_IMG)
    }

    /**
     * Shown when storage access was denied during a call save. OK asks again, and because
     * callSelected is still true, a grant resumes saveData.
     */
    private fun showdialog() {
        val alert = AlertDialog.Builder(activity!!)
        alert.setMessage(R.string.fake_sound)
        alert.setPositiveButton(R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE)
                dialog.dismiss()

            })
        alert.setNegativeButton(R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
        val alertDialog = alert.create()
        alertDialog.show()

    }

    /**
     * pref_call_count serves as the database row id, the call_id extra and the PendingIntent
     * request code, so each scheduled call gets its own alarm. It is raised only after a
     * successful insert. For example, with count 4 the row and request code are both 4, and the
     * stored count becomes 5.
     */
    private fun setNotification() {
        var count = pref.getInt("pref_call_count", 0)
        var devicePos = pref.getInt("pref_device_pos", 0)

        val intent1 = Intent(activity, AlarmReceiver::class.java)
        val b = Bundle()
        b.putInt("call_id", count)
        b.putInt("pref_device_pos", pref.getInt("pref_device_pos", 0))
        intent1.putExtras(b)

        // "no_photo" marks a call without a photo in the database and the in-memory list.
        var photoPath = if (uri!=null) uri.toString() else "no_photo"

        Log.d(
            "DB1", "photo " + uri.toString() + "audio $audioPath" +
                    "device pos " + pref.getInt("pref_device_pos", 0) + " date is " + (scheduleDate) + "audio $audioPath"
        )

        val name = requireView().findViewById<EditText>(R.id.tf_name).text.toString()
        val phoneNumbers = requireView().findViewById<EditText>(R.id.tf_phone_numbers).text.toString()
        val returnValue =
            db.saveData(
                count, name,
                phoneNumbers,
                scheduleDate, devicePos, photoPath, audioPath
            )
        // A result of -1 is treated as a failed insert; then no alarm is set and the form is kept
        // as it is.
        if (returnValue != -1L) {
            val callDetails = CallDetails(
                count, requireView().findViewById<EditText>(R.id.tf_name).text.toString(),
                requireView().findViewById<EditText>(R.id.tf_phone_numbers).text.toString(),
                scheduleDate
                , devicePos, photoPath, audioPath
            )
            // Keeps the shared in-memory call list in step with the new database row.
            AppData.mCallArrayList.add(callDetails)

            // Intents that differ only in extras would match the same PendingIntent, so the
            // distinct request code (count) keeps each earlier alarm from being replaced.
            val pendingIntent = PendingIntent.getBroadcast(activity, count, intent1, 0)
            val alarmManager = activity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setExactAndAllowWhileIdle can fire during Doze on API 23+, setExact on API 19+
            // avoids batching, and older devices fall back to set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)
            } else
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent)

            count += 1
            val edit = pref.edit()
            edit.putInt("pref_call_count", count)
            edit.apply()
            // Integer division truncates the toast value; for example, a delay of 2,999 ms shows
            // "2 Seconds". A negative delay, meaning a start time already past, gets the fixed
            // two-second message.
            val delay = scheduleTime - System.currentTimeMillis()
            Log.d("AlarmReceiver", " call count is $count")
            if (delay >= 0) {
                Log.d("Time2", " $delay")
                val delaySeconds = delay / 1000
                Toast.makeText(activity, "Call Starts in $delaySeconds Seconds", Toast.LENGTH_SHORT).show()

            } else {
                Toast.makeText(activity, "Call Starts in 2 Seconds", Toast.LENGTH_SHORT).show()

            }
            // Resets the form and the schedule to "now" plus three seconds, so the next call does
            // not reuse this call's time, photo or name.
            requireView().findViewById<EditText>(R.id.tf_name).text.clear()
            requireView().findViewById<EditText>(R.id.tf_phone_numbers).text.clear()
            edit.putString("pref_schedule_text", "now")
            edit.apply()
            tvTimeSet.text="Now"
            scheduleTime = System.currentTimeMillis() + 3000
            CallFragment.scheduleDate = setDate(scheduleTime)
            scheduleText = "now"
            uri = null
            val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
            ivDefaultImage.visibility = View.VISIBLE
            val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
            ivContactImage.visibility = View.INVISIBLE
            val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
            ivRemoveImage.visibility = View.GONE
            // The ad prompt appears only when the call is more than 180,000 ms (three minutes)
            // away, the interstitial has loaded, and 24 hours have passed since it was last
            // displayed.
            if (delay>180_000) {
                if (interstitialAd != null) {
                    if (interstitialAd.isAdLoaded()) {
                        if (pref.getLong("ad_shown_time", 0) != 0L) {
                            val adTime = pref.getLong("ad_shown_time", 0)
                            val dur = System.currentTimeMillis()
                            if ((adTime + 86400000) > dur) {
                                return
                            }
                        }
                       showAdDialog()
                    }
                }
            }
        }
    }

    private fun launchAudioActivity() {
        startActivityForResult(Intent(activity, AudioActivity::class.java), REQUEST_AUDIO)
    }

    /**
     * Called only after READ_CONTACTS is confirmed, either from onClick or from the permission
     * callback.
     */
    private fun selectContact() {
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            ), PICK_CONTACT
        )

    }

    /**
     * Dispatches on the request code. Apart from the contact and image picks, the results do not
     * check resultCode and act whenever data is non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                var id = ""
                var phone = ""
                var name = ""
                var uri: Uri? = null
                data?.let {
                    val contactUri = data!!.data
                    val cursor = activity?.contentResolver?.query(contactUri!!, null, null, null, null)
                    var idx = -1
                    cursor?.run {
                        if (moveToFirst()) {
                            // This column holds the contact row's id, which the phone and photo
                            // queries below use as CONTACT_ID.
                            idx = getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
                            val hasPhone = getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                            val nameIdx = getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                            // Both name and id need the HAS_PHONE_NUMBER column to be present in
                            // the cursor; its value is not read.
                            name = if (hasPhone != -1 && nameIdx != -1) getString(nameIdx) else ""
                            id = if (hasPhone != -1 && idx != -1) getString(idx) else ""
                        }
                        close()
                    }

                    // Only the first phone row's number is used; a contact without phone rows
                    // leaves the field empty.
                    if (idx != -1 && id != "") {
                        val cur = activity?.contentResolver?.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null
                        )

                        val idxP = if (cur != null && cur.moveToFirst()) {
                            cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        } else -1

                        phone = if (cur != null && idxP != -1) cur.getString(idxP) else ""
                        cur?.close()
                    }
                    // When a photo data row exists, this sets the shared uri to the contact's
                    // photo directory; the local uri only holds the contact URI along the way.
                    if (idx != -1 && id != "") {
                        val pCur = activity?.contentResolver?.query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", arrayOf(id), null
                        )
                        if (pCur != null && pCur.moveToFirst()) {
                            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong())
                            CallFragment.uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
                        }
                        pCur?.close()
                    }
                }


                // Replaces the uri from the block above with getPhotoUri's result, which is null
                // when no photo row matches or the lookup fails.
                CallFragment.uri = getPhotoUri(id)

                requireView().findViewById<EditText>(R.id.tf_name).setText(name)
                requireView().findViewById<EditText>(R.id.tf_phone_numbers).setText(phone)
                Log.d("URI", "uri $uri")
                // A found photo shows the round image and the remove button; otherwise the default
                // picture returns.
                if (CallFragment.uri != null) {
                    val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
                    ivDefaultImage.visibility = View.INVISIBLE
                    val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
                    ivContactImage.visibility = View.VISIBLE
                    val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
                    ivRemoveImage.visibility = View.VISIBLE

                    // Glide falls back to the ic_user drawable if the contact photo cannot be
                    // loaded.
                    Glide.with(context!!)
                        .load(CallFragment.uri)
                        .error(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(requireView().findViewById(R.id.ivContactImage))
                } else {
                    val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
                    ivContactImage.visibility = View.INVISIBLE
                    val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
                    ivRemoveImage.visibility = View.INVISIBLE
                    val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
                    ivDefaultImage.visibility = View.VISIBLE
                }
            }
        } else if (requestCode == REQUEST_DATE_SET) {
            if (data != null) {
                scheduleDate = data.getStringExtra("date_set")!!
                // scheduleTime becomes 3000 when the extra is missing.
                scheduleTime = data.getLongExtra("date_set_m", 3000)
                scheduleText = data.getStringExtra("date_set_text")!!
            }
            // Runs even when data is null, in which case it shows the earlier schedule text.
            tvTimeSet.text = scheduleText
        } else if (requestCode == REQUEST_AUDIO) {
            if (data != null) {
                audioPath = data.getStringExtra("audio")!!
                audioName = data.getStringExtra("name")!!
                tvAudioName.text = audioName
            }
        } else if (requestCode == REQUEST_DEVICE) {
            if (data != null) {
                // Only the label changes here; setNotification reads the device position from
                // preferences instead of from this result.
                tvSelectedDevice.text = data.getStringExtra("device_name")
            }
        } else if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && data != null) {
            // A null data URI falls through to restoring the default picture.
            uri = data.data

            if (uri != null) {
                val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
                ivDefaultImage.visibility = View.INVISIBLE
                val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
                ivContactImage.visibility = View.VISIBLE
                val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
                ivRemoveImage.visibility = View.VISIBLE
                Glide.with(context!!).load(uri)
                    .thumbnail(0.6f)
                    .error(R.drawable.ic_user)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(requireView().findViewById(R.id.ivContactImage))

            }else{
                val ivContactImage = requireView().findViewById<CircleImageView>(R.id.ivContactImage)
                ivContactImage.visibility = View.INVISIBLE
                val ivRemoveImage = requireView().findViewById<ImageView>(R.id.ivRemoveImage)
                ivRemoveImage.visibility = View.INVISIBLE
                val ivDefaultImage = requireView().findViewById<ImageView>(R.id.ivDefaultImage)
                ivDefaultImage.visibility = View.VISIBLE
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Checks only that the contact has a photo data row, then builds the URI of the contact's
     * photo directory. A null or empty cursor and any exception during the query all return null;
     * the cursor is closed on both non-exception paths.
     */
    private fun getPhotoUri(id: String): Uri? {
        try {
            val cur = activity!!.contentResolver.query(
                ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + "=? AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                        + "'", arrayOf(id), null
            )
            if (cur != null) {
                if (!cur.moveToFirst()) {
                    cur.close()
                    return null // no photo
                }
                cur.close()
            } else {
                return null // error in cursor process
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong())
            , ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
        )
    }

    /**
     * Uses a 24-hour clock with month before day, in the device's default locale and time zone;
     * this string is what the database row stores.
     */
    private fun setDate(time: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss MM/dd/yyyy")
        return sdf.format(Date(time))
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so callers act now on true or wait for
     * onRequestPermissionsResult. Without an attached activity it returns false and requests
     * nothing.
     */
    private fun requestPerm(permission: String, requestCode: Int): Boolean {
        hasPermission = false
        activity ?: return false

        if (ActivityCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true
        } else {
            activity?.let { requestPermissions(arrayOf(permission), requestCode) }
        }

        return hasPermission
    }

    /**
     * An empty grantResults array means the request was interrupted, and it is ignored. For
     * storage, the waiting action is chosen in the order audio, settings, image, call. A denial
     * only shows a dialog when a call save was waiting.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CONTACT -> {
                if (grantResults.isEmpty()) return
                if (permissions[0] == Manifest.permission.READ_CONTACTS && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true
                    selectContact()
                }
            }
            REQUEST_STORAGE -> {
                if (grantResults.isEmpty()) return
                if (permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true
                    if (audioSelected) launchAudioActivity()
                    else if (settingsSelected) startActivity(Intent(activity, SettingsActivity::class.java))
                    else if (imageSelected) pickFromGallery()
                    else if (callSelected) saveData()
                } else if (callSelected)
                    showdialog()
            }

        }

    }

    /**
     * Returns today's native banner load count. As a side effect, a new day of the year resets the
     * stored day and sets the count to 0.
     */
    private fun getFacebookShowCount(): Int {
        val shownDay = pref.getInt("banner_ad_shown_day", 0)
        val cal = Calendar.getInstance();
        val currentDay = cal.get(Calendar.DAY_OF_YEAR)
        val editor = pref.edit()
        if (currentDay == shownDay) {
            return pref.getInt("banner_ad_count", 0)
        } else {
            editor.putInt("banner_ad_shown_day", currentDay)
            editor.putInt("banner_ad_count", 0)
            editor.apply()
            return 0
        }

    }

    /**
     * Does nothing without an attached activity. Each call adds one more MoPubView to the
     * container; a loaded banner hides the placeholder and a failed one shows it again.
     */
    private fun initMopubBannerAd(banner: LinearLayout) {
        aContext?.let {
            moPubView = MoPubView(it)
            moPubView.setAdUnitId(it.resources.getString(R.string.mopub_id))
            banner.addView(moPubView)
            moPubView.loadAd()
            moPubView.setBannerAdListener(object : MoPubView.BannerAdListener {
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
            })
        }
    }

    /**
     * State here is shared by all instances and outlives view recreation, which lets result and
     * permission callbacks continue an action started before them.
     */
    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"
        private const val PICK_CONTACT = 1
        private const val REQUEST_CONTACT = 2
        private const val REQUEST_DATE_SET = 3
        private const val REQUEST_AUDIO = 4
        private const val REQUEST_DEVICE = 5
        private const val REQUEST_STORAGE = 6
        private const val RESULT_LOAD_IMG = 8
        /**
         * Reset to false by each requestPerm call; set to true on an existing or newly granted
         * permission.
         */
        internal var hasPermission = false
        /**
         * Assigned in onCreate; any use before then throws because it is lateinit.
         */
        lateinit var db: CallHistoryDBOpenHelper
        /**
         * At most one action is meant to be pending on storage permission. onClick sets a flag and
         * clears the others, except that imageSelected is not cleared by the audio and settings
         * branches.
         */
        var audioSelected = false
        var callSelected = false
        var settingsSelected = false
        var imageSelected = false
        /**
         * "none" means no audio was chosen; the value is stored as the call's audio path.
         */
        var audioPath = "none"
        var audioName = "None"
        /**
         * Epoch milliseconds at which the alarm fires; it is also compared with the current time
         * for the toast and the ad check.
         */
        var scheduleTime = 0L
        lateinit var scheduleDate: String
        var scheduleText = "now"
        lateinit var pref: SharedPreferences
        private const val PREFS_NAME = "fake_data"

        /**
         * The photo for the next call, from the gallery or the contacts provider; null means no
         * photo.
         */
        var uri: Uri? = null
    }
}
