/*
 * Lets the user choose when a scheduled event should fire, either as a preset delay (now, 10 s, 30
 * s, 1 min, 5 min, 15 min, 30 min) or as a custom date and time, and hands that choice back to the
 * calling activity. Each preset setter marks exactly one option row as selected and writes
 * schedule_text, schedule_date_text and schedule_time. setDate then saves the key and time to the
 * "fake_data" preferences and sets the result intent before the activity finishes. The custom path
 * runs showDatedialog, then onDateSet, then onTimeSet, building the moment in cal. A native ad is
 * loaded at the same time and inflated into its container once it arrives.
 */
package com.solririo.app.fakecall

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The activity is its own click, date-set and time-set listener, so the option rows and both
 * picker dialogs all report back to this one instance and share its fields.
 */
class SetTimeActivity : AppCompatActivity(), View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val PREFS_NAME = "fake_data"
    /**
     * Used as the result code in setResult, so the caller receives 3 instead of RESULT_OK for this
     * result.
     */
    private val REQUEST_DATE_SET = 3
    lateinit var timeSet: String
    /**
     * Holds schedule_time formatted as "HH:mm:ss MM/dd/yyyy". It is assigned only in setDate, so
     * reading it before setDate has run throws because the property is lateinit.
     */
    lateinit var dateSet: String
    /**
     * Supplies today's date to the date dialog. onDateSet resets it to the current moment so the
     * time dialog opens at the current hour and minute.
     */
    lateinit var date: Calendar
    /**
     * Collects the custom moment: onDateSet clears it and sets the date, then onTimeSet adds the
     * hour and minute. The two callbacks must run in that order.
     */
    lateinit var cal: Calendar
    lateinit var pref: SharedPreferences
    /**
     * Epoch milliseconds for the scheduled moment. The default of now plus 3000 ms is what remains
     * when the saved key is "custom", because that branch of setscheduleButton does not set a
     * time.
     */
    private var schedule_time: Long = System.currentTimeMillis() + 3000
    /**
     * Preference key for the chosen option; setscheduleButton maps the stored value back to a
     * selected row.
     */
    var schedule_text: String = "now"
    /**
     * Readable label returned as date_set_text. For custom choices, setDate replaces it with the
     * formatted date.
     */
    var schedule_date_text: String = "now"

    lateinit var nativeAd: NativeAd
    lateinit var nativeAdLayout: NativeAdLayout
    lateinit var adView: LinearLayout

    /**
     * pref must be assigned before setscheduleButton reads it, and date and cal must exist before
     * the custom row can open the pickers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_time)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        date = Calendar.getInstance()
        cal = Calendar.getInstance()
        setscheduleButton()

        // All eight option rows send their clicks to onClick, which tells them apart by view id.
        findViewById<RelativeLayout>(R.id.btn_custom_time).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_one_minute).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btn_now).setOnClickListener(this)

        // The listener is attached before loadAd, so the loaded callback can always reach
        // inflateAd.
        nativeAd = NativeAd(this, resources.getString(R.string.facebook_native_id))
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(p0: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {

            }

            // Compares the delivered ad with the field so that only this activity's own ad is
            // inflated.
            override fun onAdLoaded(ad: Ad?) {
                if (nativeAd == null || nativeAd != ad) {
                    return
                }
                // Add the Ad view into the ad container.
                inflateAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(p0: Ad?) {

            }
        });
        nativeAd.loadAd()

    }

    /**
     * Restores the selection from the stored key, defaulting to "now". A key that matches no
     * branch leaves every row unselected and keeps the default time. The preset setters measure
     * from the current moment, so a saved "5m" means five minutes after the screen reopens, not
     * after the original choice.
     */
    private fun setscheduleButton() {
        val schedule = pref.getString("pref_schedule_text", "now")!!
        Log.d("schedule111", " is $schedule")
        when (schedule) {
            "now" -> setNow()
            "10s" -> setTens()
            "30s" -> setThirtys()
            "1m" -> setOnem()
            "5m" -> setFivem()
            "15m" -> setFifteenM()
            "30m" -> setThirtyM()
            "custom" -> {
                findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(true);
                findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
                schedule_text = "custom";

            }
        }
    }

    /**
     * Each preset runs its setter, then setDate, then finish. setDate reads the fields the setter
     * just wrote, so this order must be kept. The custom row does not finish here, because
     * onTimeSet does that once the user has picked a valid time.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_now -> {
                setNow()
                setDate();
                finish()
            }
            R.id.btn_ten_seconds -> {
                setTens()
                setDate()
                finish()
            }
            R.id.btn_thirty_seconds -> {
                setThirtys()
                setDate()
                finish()
            }
            R.id.btn_one_minute -> {
                setOnem()
                setDate()
                finish()
            }
            R.id.btn_five_minutes -> {
                setFivem()
                setDate()
                finish()
            }
            R.id.btn_fifteen_min -> {
                setFifteenM()
                setDate()
                finish()
            }
            R.id.btn_thirty_min -> {
                setThirtyM()
                setDate()
                finish()
            }
            // Selects the custom row and opens the date picker. The result is set later, from
            // onTimeSet.
            R.id.btn_custom_time -> {
                findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(true);
                findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
                findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
                schedule_text = "custom";
                showDatedialog()
            }
        }
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. This fits in Int and is then added to the Long from
     * currentTimeMillis.
     */
    private fun setThirtyM() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(true);
        schedule_text = "30m"
        schedule_date_text = "30 min"
        schedule_time = System.currentTimeMillis() + (30 * 60 * 1000)
    }

    /**
     * 15 * 60 * 1000 = 900,000 ms after the current moment.
     */
    private fun setFifteenM() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_text = "15m"
        schedule_date_text = "15 min"
        schedule_time = System.currentTimeMillis() + (15 * 60 * 1000)
    }

    /**
     * 5 * 60 * 1000 = 300,000 ms after the current moment.
     */
    private fun setFivem() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_text = "5m"
        schedule_date_text = "5 min"
        schedule_time = System.currentTimeMillis() + (5 * 60 * 1000)

    }

    /**
     * 1 * 60 * 1000 = 60,000 ms after the current moment.
     */
    private fun setOnem() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_text = "1m"
        schedule_date_text = "1 min"
        schedule_time = System.currentTimeMillis() + (1 * 60 * 1000)
    }

    /**
     * 30 * 1000 = 30,000 ms after the current moment.
     */
    private fun setThirtys() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_text = "30s"
        schedule_date_text = "30 sec"
        schedule_time = System.currentTimeMillis() + 30 * 1000
    }

    /**
     * 10 * 1000 = 10,000 ms after the current moment.
     */
    private fun setTens() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_text = "10s"
        schedule_date_text = "10 sec"
        schedule_time = System.currentTimeMillis() + 10 * 1000
    }

    /**
     * "Now" still adds a 3,000 ms lead instead of zero, matching the field's default.
     */
    private fun setNow() {
        findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_now).setSelected(true);
        findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
        findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
        schedule_time = System.currentTimeMillis() + 3 * 1000
        schedule_text = "now"
        schedule_date_text = "now"
    }

    /**
     * The up arrow finishes without calling setDate, so no result is set and the preferences stay
     * unchanged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Formats the time in the default locale and time zone, using a 24-hour clock followed by
     * month/day/year. It persists the key and time, then sets the result extras, but does not
     * finish; the callers do that.
     */
    private fun setDate() {
        dateSet = SimpleDateFormat("HH:mm:ss MM/dd/yyyy").format(Date(schedule_time))
        // Preset labels such as "5 min" are kept. Only a custom choice has its label replaced by
        // the formatted date string.
        if (schedule_text == "custom") {
            schedule_date_text = dateSet
        }
        // apply writes asynchronously, so the values are committed even though finish follows
        // straight away.
        val editor = pref.edit()
        editor.putLong("pref_schedule_time", schedule_time)
        editor.putString("pref_schedule_text", schedule_text)
        editor.apply()
        // The caller receives three extras: the formatted string, the raw milliseconds and the
        // display label.
        val intent = Intent()
        intent.putExtra("date_set", dateSet)
        intent.putExtra("date_set_m", schedule_time)
        intent.putExtra("date_set_text", schedule_date_text)
        setResult(REQUEST_DATE_SET, intent)
    }

    /**
     * Opens on the date held in date. The minimum date is one second before now, so today can
     * still be picked and earlier days cannot.
     */
    private fun showDatedialog() {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(this, this, year, month, day)
        val datePicker = dialog.datePicker
        datePicker.setMinDate(System.currentTimeMillis() - 1000)
        dialog.show()
    }

    /**
     * The month argument is 0-based, as the picker gives it, and goes straight into
     * Calendar.MONTH.
     */
    override fun onDateSet(datepicker: DatePicker?, year: Int, month: Int, day: Int) {
        date = Calendar.getInstance()
        val hour = date.get(Calendar.HOUR_OF_DAY)
        val minute = date.get(Calendar.MINUTE)
        cal.setTimeInMillis(System.currentTimeMillis())
        // clear zeroes every field, so only the date set here and the hour and minute set later
        // define the time, with seconds and milliseconds left at 0.
        cal.clear()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DATE, day)
        // false makes the time dialog use a 12-hour display; it still reports the hour as 0 to 23.
        val tp = TimePickerDialog(this, this, hour, minute, false)
        tp.show()
    }

    /**
     * Rejects a moment in the past. For example, if it is now 10:15:30 and the user picks 10:15
     * today, cal gives 10:15:00, which is earlier than now, so the else branch runs.
     */
    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        schedule_time = cal.getTimeInMillis()
        if (schedule_time >= System.currentTimeMillis()) {
            // setDate already saves both preferences and sets the result before finish.
            setDate();
            Log.d("DateSet", "" + dateSet)
            val editor = pref.edit()
            editor.putLong("pref_schedule_time", schedule_time)
            editor.putString("pref_schedule_text", schedule_text)
            editor.apply()
            finish()
        } else {
            Toast.makeText(this, "Invalid Time", Toast.LENGTH_SHORT).show()
            findViewById<RelativeLayout>(R.id.btn_custom_time).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_now).setSelected(true);
            findViewById<RelativeLayout>(R.id.btn_ten_seconds).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_thirty_seconds).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_one_minute).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_five_minutes).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_fifteen_min).setSelected(false);
            findViewById<RelativeLayout>(R.id.btn_thirty_min).setSelected(false);
            schedule_time = System.currentTimeMillis() + 3 * 1000
        }
    }

    /**
     * unregisterView clears any earlier interaction registration. Each call adds another inflated
     * view to the container.
     */
    private fun inflateAd(nativeAd: NativeAd) {
        nativeAd.unregisterView()

        // Inflate the ad layout into the ad container
        nativeAdLayout = findViewById(R.id.native_ad_container)
        val inflater = LayoutInflater.from(this)

        // Inflating with attachToRoot false keeps the container's layout params, and addView then
        // attaches the view by hand.
        adView = inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adView)

        // Add the AdOptions (AdChoice) View
        val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        // Rebuilds the ad-choices slot each time: it is emptied first, then the new view is
        // inserted at index 0.
        val adChoicesView = AdOptionsView(this, nativeAd, nativeAdLayout)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adChoicesView, 0)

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
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Register the Title and CTA button to listen for clicks.
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        // Only the title and the call-to-action button respond to clicks; the media and icon views
        // are passed in for the SDK to fill.
        nativeAd.registerViewForInteraction(
                adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

}
