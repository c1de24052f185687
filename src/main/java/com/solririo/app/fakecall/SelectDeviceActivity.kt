/*
 * Lets the user pick which phone's incoming-call screen to imitate from seven fixed designs in a
 * two-column grid, and preview the current pick. The chosen index is held in the shared
 * selectedDevice field. The adapter changes it through deviceSelected. The Done button, the back
 * key and the Up arrow each save it with the device name to the fake_data preferences and return
 * that name to the caller. Preview first needs storage read permission and may resume in
 * onRequestPermissionsResult. A banner ad routine keeps a per-day load count and the last click
 * time in the same preferences to decide whether to load.
 */
package com.solririo.app.fakecall

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solririo.app.fakecall.model.DeviceDetails
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

import java.util.Calendar

class SelectDeviceActivity : AppCompatActivity(), View.OnClickListener, DeviceInterfaceListAdapter.DeviceSelectClickListener {
    lateinit var deviceInterfaceListAdapter: DeviceInterfaceListAdapter
    var devicePosition: Int = 0

    /**
     * Companion state is shared by every instance of the activity and outlives it. onCreate
     * reassigns pref and device_interfaces, so neither may be read before the first onCreate runs.
     */
    companion object {
        lateinit var adView: AdView

        lateinit var pref: SharedPreferences

        private var PREFS_NAME: String = "fake_data"

        /**
         * Index into device_interfaces and also the case number setDevice switches on. It must
         * stay within 0..6, or the name lookups on leaving the screen throw.
         */
        var selectedDevice = 0

        /**
         * Passed to setResult as the result code, not as a request code, so the calling screen
         * receives 5 rather than RESULT_OK.
         */
        private var REQUEST_DEVICE = 5

        private var REQUEST_STORAGE = 6

        internal lateinit var device_interfaces: ArrayList<DeviceDetails>

        internal var hasPermission = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_device)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)



        // Must run before the adapter is built, because the adapter takes the freshly filled list.
        this.getDeviceList()

        pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Restores the last saved choice, falling back to the first design when nothing is stored.
        selectedDevice = pref.getInt("pref_device_pos", 0)

        deviceInterfaceListAdapter = DeviceInterfaceListAdapter( this,  device_interfaces,selectedDevice)
        findViewById<RecyclerView>(R.id.rcvDeviceList).setLayoutManager(GridLayoutManager( this, 2))
        findViewById<RecyclerView>(R.id.rcvDeviceList).setAdapter(deviceInterfaceListAdapter)
        findViewById<Button>(R.id.btPreview).setOnClickListener( this)
        findViewById<Button>(R.id.btDone).setOnClickListener( this)
    }



    private fun getDeviceList() {
        // Each entry's list position equals its first argument and its case number in setDevice,
        // so any reordering or insertion here must be matched there. Entries 3 and 6 share one
        // display name.
        device_interfaces = ArrayList<DeviceDetails>()
        device_interfaces.add(DeviceDetails(0, R.drawable.screenshot_samsung, getString(R.string.samsung_s7)))
        device_interfaces.add(DeviceDetails(1, R.drawable.xioami_9_screenshot, getString(R.string.xiaomi_9)))
        device_interfaces.add(DeviceDetails(2, R.drawable.screenshot_moto, getString(R.string.nougat)))
        device_interfaces.add(DeviceDetails(3, R.drawable.screenshot_ios, getString(R.string.ios)))
        device_interfaces.add(DeviceDetails(4, R.drawable.screenshot_oppo, getString(R.string.oppo)))
        device_interfaces.add(DeviceDetails(5, R.drawable.screenshot_s10, getString(R.string.s10)))
        device_interfaces.add(DeviceDetails(6, R.drawable.ios_slide, getString(R.string.ios)))
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Saves both the index, read back in onCreate, and the name, then hands the name back
            // to the caller before closing.
            R.id.btDone -> run {
                val edit = pref.edit()
                edit.putInt("pref_device_pos", selectedDevice)
                edit.putString("pref_device_name", device_interfaces.get(selectedDevice).name)
                edit.apply()

                Log.d("Selected1", "device pos  " + selectedDevice)

                val intent = Intent()
                intent.putExtra("device_name", device_interfaces.get(selectedDevice).name)
                setResult(REQUEST_DEVICE, intent)
                finish()
            }
            R.id.btPreview ->{

                // If permission is already granted the preview starts at once. Otherwise the
                // system dialog is shown and the launch waits for onRequestPermissionsResult.
                if (requestPerm(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE))
                    setDevice(selectedDevice)
            }
        }
    }

    public override fun onBackPressed() {


        val edit = pref.edit()
        edit.putInt("pref_device_pos", selectedDevice)
        edit.putString("pref_device_name", device_interfaces.get(selectedDevice).name)
        edit.apply()

        Log.d("Selected1", "device pos  " + selectedDevice)

        val intent = Intent()
        intent.putExtra("device_name", device_interfaces.get(selectedDevice).name)
        // Set before super.onBackPressed finishes the activity, so the caller receives this
        // result.
        setResult(REQUEST_DEVICE, intent)


        super.onBackPressed()
    }

    private fun requestPerm(permission: String, request: Int): Boolean {
        // Cleared first so a failed check never reports an earlier grant. Below Android M no
        // request is made and false is returned.
        hasPermission = false
        if (ActivityCompat.checkSelfPermission( this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(arrayOf(permission), request)
        } else {
            hasPermission = true
        }
        return hasPermission
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow saves and returns the choice the same way as Done, and consumes the
        // event.
        if (item.getItemId() == android.R.id.home) {
            val edit = pref.edit()
            edit.putInt("pref_device_pos", selectedDevice)
            edit.putString("pref_device_name", device_interfaces.get(selectedDevice).name)
            edit.apply()

            Log.d("Selected1", "device pos  " + selectedDevice)

            val intent = Intent()
            intent.putExtra("device_name", device_interfaces.get(selectedDevice).name)
            setResult(REQUEST_DEVICE, intent)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Called by the adapter when a grid item is tapped. Only the in-memory choice changes; it is
     * saved when the screen is left.
     */
    override fun deviceSelected(position: Int) {
        Log.d("Selected1", "DEvice is " + position)
        selectedDevice = position
    }


    private fun initFacebookAd() {


        // Builds a 50dp-high banner and adds it to the LtAdd container before any load is
        // attempted.
        adView = AdView(
            this,
            resources.getString(R.string.facebook_placement_id1),
            AdSize.BANNER_HEIGHT_50
        )

        findViewById<LinearLayout>(R.id.LtAdd).addView(adView)

        val adListener: AdListener = object : AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                Toast.makeText(
                    this@SelectDeviceActivity,
                    " Fcebook ad error: " + adError.errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onAdLoaded(ad: Ad) {

                Toast.makeText(this@SelectDeviceActivity, " Fcebook ad Loaded: ", Toast.LENGTH_LONG).show()


                // DAY_OF_YEAR starts at 1, so the stored default of 0 never matches and the first
                // load begins a count of 1. The same day number in another year counts as the same
                // day.
                val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                val day = pref.getInt("banner2_ad_shown_day", 0)
                val pref_edit = pref.edit()

                // Start a new daily count, or increment today's count
                if (day != today) {
                    pref_edit.putInt("banner2_ad_shown_day", today)
                    pref_edit.putInt("banner2_ad_count", 1)
                }else{

                    // Example: a stored count of 3 for today becomes 4 after this load.
                    val banner_ad_count=pref.getInt("banner2_ad_count", 0)
                    pref_edit.putInt("banner2_ad_count", banner_ad_count+1)

                }


                pref_edit.apply()

            }

            override fun onAdClicked(ad: Ad) {

                val pref_edit = pref.edit()
                // Feeds the 30-minute pause checked below.
                pref_edit.putLong("banner2_ad_click_time", System.currentTimeMillis())
                pref_edit.apply()

            }

            override fun onLoggingImpression(ad: Ad) {}
        }
        adView.setAdListener(adListener)

        // Called before the click check, so a day change is written even when loading is then
        // skipped. That reset lets onAdLoaded count up from 0 on the new day.
        val admob_show_ad_count = getAdmobShowCount()

        // Skip loading for 30 minutes after a click
        if (pref.getLong("banner2_ad_click_time", 0) != 0.toLong()) {
            if ((pref.getLong("banner2_ad_click_time",0) + 30 * 60 * 1000) > System.currentTimeMillis())
                return
        }

      // Counts 0 through 5 allow a load. A successful load at count 5 raises it to 6, and later
      // calls that day stop here.
      if (admob_show_ad_count<=5) {

          adView.loadAd()
      }


    }


    // Returns today's banner count, resetting it when the day has changed
    fun getAdmobShowCount(): Int {
        val admob_edit = pref.edit()
        val admob_day = pref.getInt("banner2_ad_shown_day", 0)
        val today =
            Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var admob_show_ad_count = 0

        // On a new day the zero count is saved together with the new day, so onAdLoaded finds a
        // matching day and increments instead of starting over.
        if (today != admob_day) {
            admob_show_ad_count = 0
            admob_edit.putInt("banner2_ad_shown_day", today)
            admob_edit.putInt("banner2_ad_count", admob_show_ad_count)
            admob_edit.apply()
        } else {

            admob_show_ad_count = pref.getInt("banner2_ad_count", 0)

        }
        return admob_show_ad_count

    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request returns empty arrays.
        if (grantResults.isEmpty()) return
        // Only the first entry is checked, matching the single permission requested in
        // requestPerm.
        if (requestCode == REQUEST_STORAGE && permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true
            setDevice(selectedDevice)
        }
    }
    private fun setDevice(devicePos: Int) {
        // Each case starts its design's call screen with fake_call set to preview. A position with
        // no case, such as 7, starts nothing.
        when (devicePos) {
            0 -> {
                val intent0 = Intent( this, SamsungCallActivity::class.java)
                intent0.putExtra("fake_call", "preview")
                startActivity(intent0)
            }
            1 -> {
                val intent1 = Intent( this, AndroidXiaomiCallActivity::class.java)
                intent1.putExtra("fake_call", "preview")
                startActivity(intent1)
            }
            2 -> {
                val intent2 = Intent( this, AndroidNougatCallActivity::class.java)
                intent2.putExtra("fake_call", "preview")
                startActivity(intent2)
            }
            3 -> {
                val intent3 = Intent( this, iosCallActivity::class.java)
                intent3.putExtra("fake_call", "preview")
                startActivity(intent3)
            }
            4 -> {
                val intent4 = Intent( this, OppoCallActivity::class.java)
                intent4.putExtra("fake_call", "preview")
                startActivity(intent4)
            }
            5 -> {
                val intent5 = Intent( this, Samung9CallActivity::class.java)
                intent5.putExtra("fake_call", "preview")
                startActivity(intent5)
            }
            6 -> {
                val intent5 = Intent( this, IosCallSlideActivity::class.java)
                intent5.putExtra("fake_call", "preview")
                startActivity(intent5)
            }
        }
    }


}
