/*
 * Turns a scheduled alarm broadcast into a call screen. onReceive reads a device position and a
 * call id from the intent extras and stores the id in call_id. setDevice then starts the activity
 * chosen by the position, passing the id and "fake_call" set to "scheduled". call_id must be set
 * before setDevice runs, because setDevice reads the field and does not take the id as a
 * parameter.
 */
package com.solririo.app.fakecall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {
    private val PREFS_NAME = "fake_data"
    /**
     * Holds the id from the latest broadcast, and setDevice copies it into the launched intent.
     */
    var call_id = 0
    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        WakeLocker.acquire(context)
        // The intent must carry extras; without them this throws NullPointerException and no
        // activity starts.
        bundle!!
        // A missing position defaults to 0, which selects SamsungCallActivity.
        val deviceId = bundle.getInt("pref_device_pos", 0)
        call_id = bundle.getInt("call_id", 0)
        Log.d("AlarmReceiver", "received is $call_id")
        setDevice(deviceId, context)
    }

    /**
     * Positions 0 to 5 each pick their own activity, and any other value, such as 7 or -1, falls
     * through to IosCallSlideActivity.
     */
    private fun setDevice(deviceID: Int, context: Context) {
        when (deviceID) {
            0 -> {
                val i = Intent(context, SamsungCallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                // The id goes out as a String, so the started activity must read it with
                // getStringExtra.
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // A receiver's Context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            1 -> {
                val i = Intent(context, AndroidXiaomiCallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            2 -> {
                val i = Intent(context, AndroidNougatCallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            3 -> {
                val i = Intent(context, iosCallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            4 -> {
                val i = Intent(context, OppoCallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            5 -> {
                val i = Intent(context, Samung9CallActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
            else -> {
                val i = Intent(context, IosCallSlideActivity::class.java)
                i.putExtra("fake_call", "scheduled")
                i.putExtra("call_id", call_id.toString())
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
        }
    }
}
