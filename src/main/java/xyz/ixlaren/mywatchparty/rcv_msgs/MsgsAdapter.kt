package xyz.ixlaren.mywatchparty.rcv_msgs

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class MsgsAdapter(val mainActivity: MainActivity, private val dataSet: List<Packet.ChatMessage>) :
	RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	companion object {
		/**
		 * TITLE_CACHE is shared by all adapter instances, keyed by video URL. It is only written
		 * on the UI thread and is never evicted.
		 */
		val TITLE_CACHE = HashMap<String, String>()
	}

	override fun getItemViewType(position: Int): Int {
		// client_id 0 is reserved for server and log events. A message whose id matches this
		// client's identifier is drawn as outgoing.
		return when (dataSet[position].client_id) {
			0 -> 3 //item_msg3 (server messages, log events)
			NetworkClient.INSTANCE.identifier            -> 2 //item_msg2 (Outgoing client msgs)
			else           -> 1 //item_msg (incoming msgs)
		}
	}

	class ViewHolder1(view: View) : RecyclerView.ViewHolder(view) {
		val msgUser: TextView
		val msgBox: TextView
		val msgTimestamp: TextView

		init {
			msgUser = view.findViewById(R.id.msgUser)
			msgBox = view.findViewById(R.id.msgBox)
			msgTimestamp = view.findViewById(R.id.msgTimestamp)
		}
	}

	class ViewHolder2(view: View) : RecyclerView.ViewHolder(view) {
		val msgBox: TextView
		val msgTimestamp: TextView

		init {
			msgBox = view.findViewById(R.id.msgBox)
			msgTimestamp = view.findViewById(R.id.msgTimestamp)
		}
	}

	class ViewHolder3(view: View) : RecyclerView.ViewHolder(view) {
		val msgIcon: ImageView
		val msgBox: TextView
		val msgTimestamp: TextView

		init {
			msgIcon = view.findViewById(R.id.msgIcon)
			msgBox = view.findViewById(R.id.msgBox)
			msgTimestamp = view.findViewById(R.id.msgTimestamp)
		}
	}

	// Create new views (invoked by the layout manager)
	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// Create a new view, which defines the UI of the list item
		return when (viewType) {
			2 -> ViewHolder2(
				LayoutInflater.from(viewGroup.context).inflate(R.layout.item_msg2, viewGroup, false)
			)
			3 -> ViewHolder3(
				LayoutInflater.from(viewGroup.context).inflate(R.layout.item_msg3, viewGroup, false)
			)
			else -> ViewHolder1(
				LayoutInflater.from(viewGroup.context).inflate(R.layout.item_msg, viewGroup, false)
			)
		}
	}

	// Replace the contents of a view (invoked by the layout manager)
	override fun onBindViewHolder(
		viewHolder: RecyclerView.ViewHolder,
		position: Int
	) {
		// This guards against a position outside the list, so an empty or shrunk list binds
		// nothing.
		if (dataSet.isEmpty() || position >= dataSet.size || position < 0) {
			return
		}

		val message = dataSet[position]
		val date = Date(message.msg_timestamp)
		// The date is formatted as the short weekday plus 24-hour time in the device locale, for
		// example "Mon 14:05".
		val fmt = SimpleDateFormat("E HH:mm", Locale.getDefault())
		var lastInGroup = true
		var firstInGroup = true

		if (position + 1 < dataSet.size) {
			val next = dataSet[position + 1]
			// Two messages share a group when they come from the same client_id and the later one
			// arrives less than 60000 ms (one minute) after the earlier one. For example, 12:00:10
			// followed by 12:00:55 stays grouped, but 12:00:10 followed by 12:01:20 does not. Only
			// the last message in a group shows its timestamp.
			if (next.msg_timestamp - message.msg_timestamp < 60000L && next.client_id == message.client_id) {
				lastInGroup = false
			}
		}

		if (position > 0 && position < dataSet.size) {
			val last = dataSet[position - 1]

			// This mirrors the check against the next message, so the sender name shows only on
			// the first message of a group.
			if (message.msg_timestamp - last.msg_timestamp < 60000L && last.client_id == message.client_id) {
				firstInGroup = false
			}
		}

		// Get element from your dataset at this position and replace the
		// contents of the view with that element
		when (viewHolder.itemViewType) {
			1 -> {
				viewHolder as ViewHolder1
				viewHolder.msgUser.text = message.client_username
				viewHolder.msgBox.text = message.msg_body
				viewHolder.msgTimestamp.text = fmt.format(date)
				viewHolder.msgTimestamp.visibility = if (lastInGroup) View.VISIBLE else View.GONE
				viewHolder.msgUser.visibility = if (firstInGroup) View.VISIBLE else View.GONE
			}
			2 -> {
				viewHolder as ViewHolder2
				viewHolder.msgBox.text = message.msg_body
				viewHolder.msgTimestamp.text = fmt.format(date)
				viewHolder.msgTimestamp.visibility = if (lastInGroup) View.VISIBLE else View.GONE
			}
			3 -> {
				viewHolder as ViewHolder3
				viewHolder.msgBox.text = message.msg_body
				viewHolder.msgTimestamp.text = fmt.format(date)
				// client_username carries a one-letter event kind here. Unknown kinds keep the
				// layout's default icon and background. Only video rows open a dialog.
				viewHolder.msgBox.setOnClickListener(null)
				when (message.client_username) {
					"v" -> { // video load msg
						// For "v" messages, msg_body holds a JSON-encoded PlayerUrl rather than
						// display text.
						val url_video = Gson().fromJson(message.msg_body, Packet.PlayerUrl::class.java)
						if (url_video.source == Packet.PlayerUrlType.YouTube) {
							var yt_title = TITLE_CACHE[url_video.url]
							if (yt_title == null) {
								// The title is fetched asynchronously and written to the cache on
								// the UI thread. Until it arrives, the message shows the raw URL.
								Packet.PlayerUrl.getVideoTitle(url_video.url) { title ->
									mainActivity.runOnUiThread {
										TITLE_CACHE[url_video.url] = title
										// The holder may have been bound to another message since
										// the fetch started; only a row still showing this URL
										// takes the title.
										if (viewHolder.msgBox.text.toString() == url_video.url)
											viewHolder.msgBox.text = title
									}
								}
							}
							viewHolder.msgIcon.setImageResource(R.drawable.ic_youtube) // load yt logo
							viewHolder.msgBox.text = if (yt_title == null) url_video.url else yt_title // while you wait
							viewHolder.msgBox.setBackgroundResource(R.drawable.yt_msg) // youtube message background

							viewHolder.msgBox.setOnClickListener { // Click listener for dialog box.
								showDialog(url_video)
							}
						}
						if (url_video.source == Packet.PlayerUrlType.Exo) {
							viewHolder.msgIcon.setImageResource(R.drawable.ic_exo) // load exo logo
							viewHolder.msgBox.text = url_video.url // load link from message
							viewHolder.msgBox.setBackgroundResource(R.drawable.exo_msg) // exo message background

							viewHolder.msgBox.setOnClickListener { // Click listener for dialog box.
								showDialog(url_video)
							}
						}
						// The whole PlayerUrl is compared with the current player URL, so both
						// source and URL must match before the status line replaces the timestamp.
						if (url_video == NetworkClient.INSTANCE.player.url){ // if message was for the current url, display status
							viewHolder.msgTimestamp.text = "Currently playing..."
						}
					}
					"j" -> { // room join msg
						viewHolder.msgIcon.setImageResource(R.drawable.ic_room_join)
						viewHolder.msgBox.setBackgroundResource(R.drawable.msg_join)
					}
					"l" -> { // room leave msg
						viewHolder.msgIcon.setImageResource(R.drawable.ic_room_leave)
						viewHolder.msgBox.setBackgroundResource(R.drawable.msg_leave)
					}
					"w" -> { // warning msg
						viewHolder.msgIcon.setImageResource(R.drawable.ic_warning)
						viewHolder.msgBox.setBackgroundResource(R.drawable.msg_warning)
					}
					"i" -> { // server message
						viewHolder.msgIcon.setImageResource(R.drawable.ic_server)
						viewHolder.msgBox.setBackgroundResource(R.drawable.server_msg)
					}
				}
			}
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	override fun getItemCount(): Int {
		return dataSet.size
	}

	private fun showDialog(url_video: Packet.PlayerUrl) { //display a playback request modal
		// Tapping the video that is already playing opens no dialog.
		if (url_video == NetworkClient.INSTANCE.player.url) { // if this is already the current video, forget about it
			return
		}
		val dialog = Dialog(mainActivity) // pop up a modal
		dialog.setCancelable(true)
		val layoutView: View = mainActivity.layoutInflater.inflate(
			R.layout.custom_dialog_play_video,
			null
		)
		dialog.setContentView(layoutView)
		val title_dia = layoutView.findViewById<TextView>(R.id.title_dia)
		val url_dia = layoutView.findViewById<TextView>(R.id.url_dia)
		val btn_yes = layoutView.findViewById<TextView>(R.id.btn_yes)
		val btn_no = layoutView.findViewById<TextView>(R.id.btn_no)
		title_dia.text = "PLAY VIDEO"
		if (url_video.source == Packet.PlayerUrlType.YouTube) {
			// The dialog's URL field is replaced by the title once the fetch completes.
			// Non-YouTube sources leave the field as inflated.
			Packet.PlayerUrl.getVideoTitle(url_video.url) { title -> // update the view with the actual title once it's fetched
				mainActivity.runOnUiThread {
					url_dia.text = title
				}
			}
		}
		btn_yes.setOnClickListener { // button handlers
			dialog.dismiss()
			// The dialog is dismissed before playback is requested, so a second tap cannot fire
			// another request.
			NetworkClient.INSTANCE.play_video(url_video)
		}
		btn_no.setOnClickListener {
			dialog.dismiss()
		}
		dialog.show()
		// The width is set after show(), because the dialog window only takes the full-width
		// layout once it exists.
		dialog.window?.setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
	}

}
