package com.solririo.app.fakecall

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solririo.app.fakecall.model.Audio
import java.util.ArrayList

class AudioAdapter(
    val audioList: ArrayList<Audio>,
    val context: Context,
    var selectedPosition: Int
) : RecyclerView.Adapter<AudioAdapter.ViewHolder>() {

    /**
     * This is assigned in onCreateViewHolder, so the first view holder has to be created before
     * any click can reach it.
     */
    lateinit var itemClickListener: ItemClickLister

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AudioAdapter.ViewHolder {
        // The context given to this adapter must implement ItemClickLister, or this cast throws
        // ClassCastException.
        itemClickListener = context as ItemClickLister
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout
                    .view_audio_item,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return audioList.size
    }

    override fun onBindViewHolder(holder: AudioAdapter.ViewHolder, position: Int) {
        mPosition = position
        holder.bindItems(audioList[position])
        // A value of -1 means no row is checked. A row that is reused always has its check state
        // set again here.
        if (selectedPosition != -1 && position == selectedPosition) {
            holder.rbAudio.isChecked = true
        } else {
            holder.rbAudio.isChecked = false
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The row's current position, which addItem's insert may have moved since bind.
                // notifyDataSetChanged then rebinds every row so that only one radio button
                // stays checked.
                selectedPosition = holder.adapterPosition
                notifyDataSetChanged()
                itemClickListener.itemClicked(selectedPosition)
            }
        })
    }


    /**
     * These are shared by every AudioAdapter instance.
     */
    companion object {
        var mPosition = -1
        var lastPostion = -1
    }

    fun setToNone() {
        lastPostion = -1
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAudioName: TextView = view.findViewById(R.id.tvAudioName)
        val tvAudioSize: TextView = view.findViewById(R.id.tvAudioSize)
        val tvAudioDuration: TextView = view.findViewById(R.id.tvAudioDuration)
        val ltAudio: RelativeLayout = view.findViewById(R.id.ltAudio)
        val rbAudio: RadioButton = view.findViewById(R.id.rbAudioSelect)
        fun bindItems(audio: Audio) {
            tvAudioName.text = audio.name
            tvAudioDuration.text = audio.duration
            tvAudioSize.text = audio.size
        }
    }

    fun addItem(audio: Audio) {
        // New items go in at index 0, which shifts every index by one, so the old selection is
        // cleared instead of kept pointing at a different row, and the rows below are rebound.
        selectedPosition = -1
        audioList.add(0, audio)
        notifyItemInserted(0)
        notifyItemRangeChanged(1, audioList.size - 1)
    }

    interface ItemClickLister {
        fun itemClicked(position: Int)
    }
}
