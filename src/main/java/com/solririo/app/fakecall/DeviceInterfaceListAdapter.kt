/*
 * Shows device entries as image-and-name cells and marks the one at position selectedDevice. A tap
 * stores that position, reports it to the hosting Context through DeviceSelectClickListener, and
 * rebinds every row so only the new choice shows its mark. The hosting Context must implement that
 * interface, because onCreateViewHolder casts it.
 */
package com.solririo.app.fakecall

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solririo.app.fakecall.model.DeviceDetails

import java.util.ArrayList

class DeviceInterfaceListAdapter(
    val mContext: Context,
    val deviceInterfaces_list: ArrayList<DeviceDetails>,
    var selectedDevice: Int
) :
    RecyclerView.Adapter<DeviceInterfaceListAdapter.ViewHolder>() {
    /**
     * Companion members are shared by every adapter instance; lastPostion is only read in log
     * output.
     */
    companion object {
        var lastPostion = -1
        lateinit var deviceSelectlistener: DeviceSelectClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        // The cast throws ClassCastException if the Context does not implement
        // DeviceSelectClickListener.
        deviceSelectlistener = mContext as DeviceSelectClickListener
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_select_device, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceInterfaces_list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d("Selected","Lastposition "+ lastPostion+ "postion "+position)
        Glide.with(mContext).load(deviceInterfaces_list[position].image)
            .into(holder.ivScreenshot)

        if (position == selectedDevice) {
            holder.ivselected.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the mark's layout space, so cells keep the same size whether
            // selected or not.
            holder.ivselected.visibility = View.INVISIBLE
        }
        holder.tvScreenshot.text = deviceInterfaces_list[position].name

        // The position is captured when the row is bound. notifyDataSetChanged then rebinds all
        // rows, which hides the mark on the previously selected one.
        holder.itemView.setOnClickListener{
            selectedDevice = position
            Log.d("Selected1","Lastposition "+ lastPostion+ "postion "+position)
            deviceSelectlistener.deviceSelected(selectedDevice)
            notifyDataSetChanged()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivScreenshot: ImageView = itemView.findViewById(R.id.iv_screenshot)
        var tvScreenshot: TextView = itemView.findViewById(R.id.tv_title)
        var ivselected: ImageView = itemView.findViewById(R.id.ivSelected)
    }

    interface DeviceSelectClickListener {
        fun deviceSelected(position: Int)
    }
}
