/*
 * Shows the saved fake-call schedule in a RecyclerView and lets the user delete one entry, delete
 * all entries, or open an entry for editing, with a native ad placed below the list. callArrayList
 * is assigned the shared AppData.mCallArrayList itself, so list changes made here also change what
 * other users of that list see. Each delete runs in a fixed order: database first, then cancel the
 * matching alarm broadcast, then update the list and the adapter. The dialogs and the ad views
 * read mContext, so they depend on onAttach having run. The ad is requested in onCreateView and
 * only inflated by the load callback when the list has entries.
 */
package com.solririo.app.fakecall

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solririo.app.fakecall.model.CallDetails
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

class HistoryFragment : Fragment(), CallHistoryAdapter.ItemClickListener,
    CallHistoryAdapter.ItemSelectClickListener {
    /**
     * Assigned in onAttach; the dialog builders dereference it with !!, and the ad inflation and
     * alarm cancelling pass it straight through.
     */
    var mContext: Context? = null
    var callHistoryAdapter: CallHistoryAdapter? = null
    /**
     * Holds the same list object as AppData.mCallArrayList, because assignment does not copy;
     * clear() and remove() here act on that shared list.
     */
    lateinit var callArrayList: ArrayList<CallDetails>
    lateinit var dbOpenHelper: CallHistoryDBOpenHelper

    //AdFB
    lateinit var nativeAd: NativeAd
    lateinit var adView: LinearLayout
    lateinit var adContainer: NativeAdLayout
    /**
     * onActivityResult compares against this to recognise results from the EditCallActivity
     * launched in itemSelectedClicked.
     */
    private val REQUEST_HISTORY = 8
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        // Without this the host would not route menu callbacks here, so the delete-all item
        // handled in onPrepareOptionsMenu and onOptionsItemSelected would not work.
        setHasOptionsMenu(true)
        val rcvSchedule = view.findViewById<RecyclerView>(R.id.rcvSchedule)
        adContainer = view.findViewById(R.id.native_ad_container)

        // Set native ad container visibility
        adContainer.setVisibility(View.VISIBLE)
        callArrayList = AppData.mCallArrayList
        dbOpenHelper = CallHistoryDBOpenHelper(activity!!)
        // The fragment itself is passed as the adapter's listener, which routes row clicks to
        // itemClicked and itemSelectedClicked.
        callHistoryAdapter = CallHistoryAdapter(this, callArrayList)
        rcvSchedule.setLayoutManager(LinearLayoutManager(activity))
        rcvSchedule.setAdapter(callHistoryAdapter)

        //AdFb
        nativeAd = NativeAd(activity, resources.getString(R.string.facebook_native_id))

        // Set a listener to get notified on changes or when the native ad is loaded.
        nativeAd.setAdListener(object : NativeAdListener, AdListener {
            override fun onMediaDownloaded(p0: Ad?) {}
            override fun onError(ad: Ad, adError: AdError) {}

            override fun onAdLoaded(ad: Ad) {
                // Only handle the ad this fragment requested.
                if (nativeAd == null || nativeAd != ad) {
                    return
                }

                // Check if callArrayList is empty, if so, return
                if (callArrayList == null || callArrayList.size <= 0) {
                    return
                }

                // Inflate Native Ad into Container
                inflateAd(nativeAd, adContainer)
            }

            override fun onAdClicked(p0: Ad?) {
                // Native ad clicked
            }

            override fun onLoggingImpression(p0: Ad?) {
                // Native ad impression
            }
        })

        // Load the native ad.
        nativeAd.loadAd()
        return view
    }

    /**
     * Detaches views from any earlier registration before building new ones, then inflates the ad
     * layout into the container and fills its text from the ad's metadata. Only the title and the
     * call-to-action button are registered as clickable.
     */
    private fun inflateAd(nativeAd: NativeAd, nativeAdLayout: NativeAdLayout) {
        // Clear any inflated ad views.
        nativeAd.unregisterView()

        // Inflate a layout and add it to the parent ViewGroup.
        val inflater = LayoutInflater.from(mContext)
        adView = inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false) as LinearLayout
        nativeAdLayout.addView(adView)

        // Add the AdOptionsView.
        val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(mContext, nativeAd, nativeAdLayout)
        // Clearing before adding at index 0 leaves exactly one options view, even if the layout
        // already held children.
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
        nativeAdTitle.setText(nativeAd.advertiserName)
        nativeAdBody.setText(nativeAd.adBodyText)
        nativeAdSocialContext.setText(nativeAd.adSocialContext)
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Create a list of clickable views
        val clickableViews: MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
            adView,
            nativeAdMedia,
            nativeAdIcon,
            clickableViews
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Asks for confirmation before deleting. The position is captured now, so the row deleted is
     * whichever row sits at that index when Yes is pressed.
     */
    override fun itemClicked(position: Int) {
        val alertDialogBuilder = AlertDialog.Builder(mContext!!)
        alertDialogBuilder.setMessage(R.string.delete)
        alertDialogBuilder.setPositiveButton(R.string.yes) { di: DialogInterface, i: Int ->
            deleteRecord(position)
            di.dismiss()
        }
        alertDialogBuilder.setNegativeButton(R.string.no) { di: DialogInterface, i: Int ->
            di.dismiss()
        }
        val mAlertDialog = alertDialogBuilder.create()
        mAlertDialog.show()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.delete)
        // Forces the delete item visible every time the menu is prepared; the safe call skips this
        // when the menu has no such item.
        item?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            showDeleteAllDialog()
        }
        // Every item, delete included, still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    private fun showDeleteAllDialog() {
        //delete all from databse
        val alertDialogBuilder = AlertDialog.Builder(mContext!!)
        alertDialogBuilder.setMessage(R.string.delete_all_text)
        alertDialogBuilder.setPositiveButton(R.string.yes) { di: DialogInterface, i: Int ->
            deleteAllRecords()
            di.dismiss()
        }
        alertDialogBuilder.setNegativeButton(R.string.no) { di: DialogInterface, i: Int ->
            di.dismiss()
        }
        val mAlertDialog = alertDialogBuilder.create()
        mAlertDialog.show()
    }

    /**
     * Does nothing when the list is empty, or when deleteAll reports failure. On success it shows
     * a toast, hides the ad, cancels one alarm per entry, then clears the list and redraws it.
     */
    private fun deleteAllRecords() {
        if (callArrayList.size > 0) {
            // The ids are collected before the list is cleared. The loop below uses their count to
            // walk the list entries.
            val ids: MutableList<Int> = ArrayList()
            for (i in callArrayList.indices) ids.add(callArrayList[i].id)
            if (dbOpenHelper.deleteAll()) {
                Toast.makeText(mContext, "All Deleted ", Toast.LENGTH_SHORT).show()
                adContainer.setVisibility(View.GONE)

                //Cancel AlarmManager
                for (i in ids.indices) {
                    // The alarm is found by an equivalent broadcast PendingIntent: same receiver
                    // class, with the call's id as request code. AlarmManager.cancel removes
                    // alarms whose intent matches.
                    val alarmIntent = Intent(mContext, AlarmReceiver::class.java)
                    val pendingIntent =
                        PendingIntent.getBroadcast(mContext, callArrayList[i].id, alarmIntent, 0)
                    val alarmManager = mContext?.getSystemService(
                        Context.ALARM_SERVICE
                    ) as AlarmManager
                    alarmManager.cancel(pendingIntent)
                }
                // This clear comes after the loop because the loop still reads callArrayList.
                callArrayList.clear()
                callHistoryAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Example: for position 2 holding id 17, this deletes row "17", cancels the broadcast with
     * request code 17, and removes that entry. Rows then shift up, with row 2 animated out. If the
     * database delete fails, nothing else changes.
     */
    private fun deleteRecord(position: Int) {
        val id = callArrayList[position].id
        val details = callArrayList[position]
        if (dbOpenHelper.delete(id.toString())) {

            //Cancel PendingIntent
            val intent = Intent(mContext, AlarmReceiver::class.java)
            val pendingIntent =
                PendingIntent.getBroadcast(mContext, id, intent, 0)
            val alarmManager = mContext?.getSystemService(
                Context.ALARM_SERVICE
            ) as AlarmManager
            alarmManager.cancel(pendingIntent)
            // Removes by element, which is the first entry equal to details, while the adapter is
            // told the removal happened at the clicked position.
            callArrayList.remove(details)
            callHistoryAdapter?.notifyItemRemoved(position)
        }
    }

    /**
     * Redraws all rows when a paged host marks this fragment visible, so the shown rows match the
     * shared list's current contents. The adapter is null before onCreateView.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (callHistoryAdapter != null) {
                callHistoryAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only name, number, device and image are passed to the editor; the entry's id is not
     * included.
     */
    override fun itemSelectedClicked(position: Int) {
        val intent = Intent(mContext, EditCallActivity::class.java)
        val bundle = Bundle()
        bundle.putString("name", callArrayList[position].name)
        bundle.putString("number", callArrayList[position].number)
        bundle.putInt("device", callArrayList[position].device)
        bundle.putString("image", callArrayList[position].image)
        intent.putExtras(bundle)
        startActivityForResult(intent, REQUEST_HISTORY)
    }

    /**
     * Reacts only to RESULT_OK for REQUEST_HISTORY. It ignores data and just redraws the list from
     * callArrayList.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_HISTORY) {
            if (resultCode == Activity.RESULT_OK) {
                if (callHistoryAdapter != null) {
                    callHistoryAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }
}
