/*
 * Lists queued videos as RecyclerView rows and lets the user play or drop each one.
 * onCreateViewHolder inflates a row and its ViewHolder caches the row's views. onBindViewHolder
 * fills the row from the list and wires two buttons. Both buttons remove the video from the list
 * passed in, notify the adapter and refresh the browser's video counter. Play also closes open
 * dialogs and then sends the video's URL to the network client.
 */
package xyz.ixlaren.mywatchparty.rcv_videos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.Utils
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.BrowserFragment
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

/**
 * The adapter edits mVideos in place, so the caller's list shrinks as rows are played or deleted.
 */
class VideosAdapter(
    val mainActivity: MainActivity,
    private val mVideos: ArrayList<Video>
) :
    RecyclerView.Adapter<VideosAdapter.ViewHolder>() {

    private lateinit var mInflater: LayoutInflater
    private lateinit var mContext: Context
    private lateinit var mVideoView: View

    /**
     * Finds the row's four views once, when the row is created, so rebinding a recycled row does
     * no lookups.
     */
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val parentLayout: ConstraintLayout = itemView.findViewById(R.id.parentLayout)
        val videoUrl: TextView = itemView.findViewById(R.id.videoUrl)
        val btnPlay: ImageButton = itemView.findViewById(R.id.btnPlay)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosAdapter.ViewHolder {

        mContext = parent.context
        mInflater = LayoutInflater.from(mContext)
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        mVideoView = mInflater.inflate(R.layout.item_video, parent, false)
        return ViewHolder(mVideoView)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        if (mVideos.isNotEmpty() && position < mVideos.size && position >= 0) {
            val video = mVideos[position]
            // Only the first row gets the 5dp top and bottom margins; other rows, recycled ones
            // too, get the layout's 5dp bottom margin alone.
            if (position == 0) {
                val lParams = ConstraintLayout.LayoutParams(vh.parentLayout.layoutParams)
                lParams.topMargin = Utils.dpToPx(5f, mainActivity)
                lParams.bottomMargin = Utils.dpToPx(5f, mainActivity)
                vh.parentLayout.layoutParams = lParams
            } else {
                val lParams = ConstraintLayout.LayoutParams(vh.parentLayout.layoutParams)
                lParams.bottomMargin = Utils.dpToPx(5f, mainActivity)
                vh.parentLayout.layoutParams = lParams
            }

            vh.videoUrl.text = video.name
            // Sources other than these two leave whatever background the row already had.
            when(video.url.source) {
                Packet.PlayerUrlType.YouTube ->
                    vh.parentLayout.setBackgroundResource(R.drawable.bg_video_yt)
                Packet.PlayerUrlType.Exo ->
                    vh.parentLayout.setBackgroundResource(R.drawable.bg_video_exo)
                else -> {}
            }

            vh.btnPlay.setOnClickListener {

                for (dialog in mainActivity.dialogs)
                    dialog.dismiss()
                mainActivity.dialogs.clear()

                // a played video leaves the queue
                val index = mVideos.indexOf(video)
                if (index >= 0 && index < mVideos.size) {
                    mVideos.removeAt(index)
                    notifyItemRemoved(index)
                    // Rebinding from index onward refreshes rows that moved up. For example,
                    // deleting row 0 of three makes the old row 1 the new row 0, which must now
                    // get the top margin.
                    notifyItemRangeChanged(index, mVideos.size)
                }

                MainActivity.videos.let {
                    // The counter is read from MainActivity.videos, not mVideos, and is hidden
                    // when that list is empty.
                    BrowserFragment.INSTANCE?.videoCounter?.text = "${it.size}"
                    BrowserFragment.INSTANCE?.videoCounter?.isVisible = (it.size > 0)
                }

                // The URL is sent only after the row is gone from the list.
                NetworkClient.INSTANCE.play_video(video.url)

            }
            vh.btnDelete.setOnClickListener {

                val index = mVideos.indexOf(video)
                if (index >= 0 && index < mVideos.size) {
                    mVideos.removeAt(index)
                    notifyItemRemoved(index)
                    notifyItemRangeChanged(index, mVideos.size)
                }
                MainActivity.videos.let {
                    BrowserFragment.INSTANCE?.videoCounter?.text = "${it.size}"
                    BrowserFragment.INSTANCE?.videoCounter?.isVisible = (it.size > 0)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mVideos.size
    }

}
