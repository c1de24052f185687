/*
 * Lists call entries, each showing a name, a photo loaded by Glide and a date string split in two.
 * Taps and long presses on a row pass its adapter position to the HistoryFragment, which must
 * implement both listener interfaces. The listeners and mPosition sit in the companion object and
 * are shared by every instance. Clicks are ignored until some row has been bound and mPosition is
 * no longer -1.
 */
package com.solririo.app.fakecall

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.solririo.app.fakecall.model.CallDetails
import java.util.ArrayList

class CallHistoryAdapter(
    val context: HistoryFragment,
    val callArrayList: ArrayList<CallDetails>
) :
    RecyclerView.Adapter<CallHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CallHistoryAdapter.ViewHolder {
        // Throws ClassCastException unless the fragment implements both interfaces, and every new
        // holder overwrites the shared listeners.
        clickListener = context as ItemClickListener
        selectClickListener = context as ItemSelectClickListener

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout
                    .view_schedule_item,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return callArrayList.size
    }

    override fun onBindViewHolder(holder: CallHistoryAdapter.ViewHolder, position: Int) {
        holder.tvName.text = callArrayList[position].name

        context.activity?.let {
            // The image loads only while the fragment is attached to an activity, and ic_call is
            // shown if the URI fails to load.
            Glide.with(it).load(Uri.parse(callArrayList[position].image)).thumbnail(0.60f)
                .error(R.drawable.ic_call)
                .diskCacheStrategy(
                    DiskCacheStrategy.ALL
                ).into(holder.ivPhoto)
        }

        // Expects two space-separated parts with the time first, so "x y" gives time "x" and date
        // "y"; a value with no space makes split[1] throw.
        var split = callArrayList[position].date.split(" ")
        val date: String? = split[1]
        val time: String = split[0]

        holder.tvDate.text = date.toString()
        holder.tvTime.text = time
        mPosition = position
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnLongClickListener,
        View.OnClickListener {
        val ivPhoto: ImageView = view.findViewById(R.id.iv_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_contact_name)
        val tvDate: TextView = view.findViewById(R.id.tv_call_date)
        val tvTime: TextView = view.findViewById(R.id.tv_call_time)
        val ltShedule: ConstraintLayout = view.findViewById(R.id.relativeLayout)


        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        /**
         * Returning true consumes the long press, so onClick does not also fire for it.
         */
        override fun onLongClick(v: View?): Boolean {
            // Long presses go to itemClicked and plain taps go to itemSelectedClicked, each with
            // the row's current adapterPosition.
            if (mPosition != -1) {
                view.isPressed = true
                clickListener.itemClicked(adapterPosition)
            }
            return true
        }

        override fun onClick(v: View?) {
            if (mPosition != -1) {
                view.isPressed = true
                selectClickListener.itemSelectedClicked(adapterPosition)
            }
        }
    }

    companion object {
        var mPosition = -1
        lateinit var clickListener: ItemClickListener
        lateinit var selectClickListener: ItemSelectClickListener
    }

    interface ItemClickListener {
        fun itemClicked(position: Int)
    }

    interface ItemSelectClickListener {
        fun itemSelectedClicked(position: Int)
    }
}
