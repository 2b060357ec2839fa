/*
 * Renders the room's member list in a RecyclerView and opens a dialog for a member when their row
 * is tapped. onBindViewHolder checks each Packet.ClientData against the identifier and room_admin
 * held by NetworkClient.INSTANCE. That check marks the local user, shows the admin badge and
 * decides whether the dialog lets you edit or only view. The dialog reuses the context and
 * inflater captured in onCreateViewHolder, so it can open only after a row has been created.
 * Permission switches and the kick button send changes through NetworkClient.INSTANCE, and the
 * open dialog is published to MainActivity.userDialog until it is dismissed.
 */
package xyz.ixlaren.mywatchparty.rcv_members

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class MembersAdapter(val mainActivity: MainActivity, private val mUsers: ArrayList<Packet.ClientData>) :
    RecyclerView.Adapter<MembersAdapter.ViewHolder>() {
    /**
     * Captured from the parent in onCreateViewHolder; showDialogUser dereferences it with !!,
     * relying on a row having been created first.
     */
    private var mContext: Context? = null
    private var mInflater: LayoutInflater? = null
    private var mUserView: View? = null

    // usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        mContext = context
        val inflater = LayoutInflater.from(context)
        mInflater = inflater

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        val contactView = inflater.inflate(R.layout.item_user, parent, false)
        mUserView = contactView

        // Return a new holder instance
        return ViewHolder(contactView)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val user = mUsers[position]

        val textView = viewHolder.userName

        // Both flags compare identifiers, so if my identifier is 5, room_admin is 5 and this row's
        // member is 7, the row is not me, has no badge, and is kickable.
        val isMe = user.identifier == NetworkClient.INSTANCE.identifier
        val isAdmin = user.identifier == NetworkClient.INSTANCE.room_admin
        // Only the room admin may manage other members
        val isKickable = (!isMe) && (NetworkClient.INSTANCE.identifier == NetworkClient.INSTANCE.room_admin)

        // Appends the marker only for the local user, so a member named Ann shows as "Ann (you)"
        // on her own device and "Ann" on others.
        val dname = String.format("%s%s", user.username, if(isMe) " (you)" else "")
        textView.text = dname

        // The listener captures this row's user, and each rebind replaces it, so a recycled view
        // opens the dialog for the member currently bound.
        viewHolder.itemView.setOnClickListener {
            showDialogUser(user.identifier, user.username, (!isMe) && isKickable, user.permissions)
        }

        val rvuAdmin = viewHolder.rvuAdmin
        rvuAdmin.visibility = if(isAdmin) View.VISIBLE else View.GONE

        // Alternates row styling by position: rows 0, 2 and 4 use the _1 drawables, and rows 1 and
        // 3 use the _2 drawables.
        if (position % 2 == 0) {
            viewHolder.userBody.setBackgroundResource(R.drawable.user_background_1)
            viewHolder.userFooter.setBackgroundResource(R.drawable.user_footer_1)
        } else {
            viewHolder.userBody.setBackgroundResource(R.drawable.user_background_2)
            viewHolder.userFooter.setBackgroundResource(R.drawable.user_footer_2)
        }

        // A settings icon marks rows whose dialog allows edits and kicking; an eye marks view-only
        // rows.
        if(isKickable) {
            viewHolder.userSettings.setImageResource(R.drawable.ic_user_settings)
        } else {
            viewHolder.userSettings.setImageResource(R.drawable.ic_eye)
        }

    }

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return mUsers.size
    }

    /**
     * Both fields are overwritten on every call, so they always refer to the latest dialog opened
     * by this adapter.
     */
    private var dialog: Dialog? = null
    private var diaView: View? = null
    private fun showDialogUser(userId: Int, userName: String, isKickable: Boolean, permissions: Packet.ClientData.Permissions) {
        dialog = Dialog(mContext!!)
        dialog?.setCancelable(true)
        diaView = mInflater?.inflate(R.layout.custom_dialog_user, null)
        dialog?.setContentView(diaView!!)
        diaView!!.findViewById<TextView>(R.id.dia_title).text = userName

        val bClose = diaView!!.findViewById<ImageButton>(R.id.btnClose)
        bClose.setOnClickListener {
            dialog?.dismiss()
        }

        val aChat = diaView!!.findViewById<SwitchCompat>(R.id.canChatSW)
        val aControll = diaView!!.findViewById<SwitchCompat>(R.id.canControllSW)
        val aPlay = diaView!!.findViewById<SwitchCompat>(R.id.canPlaySW)
        val bKick = diaView!!.findViewById<Button>(R.id.btnKick)

        Log.e("PERMS", Gson().toJson(permissions))
        // isChecked is assigned before the listener is attached, so setting the initial state
        // sends no change request.
        aChat.isChecked = permissions.chat
        // The listener flips the stored flag instead of reading the switch, then sends the whole
        // permissions object; that object belongs to the member's ClientData, so the list entry
        // changes too.
        aChat.setOnCheckedChangeListener { _, _ ->
            permissions.chat = !permissions.chat
            NetworkClient.INSTANCE.change_permissions(userId, permissions)
        }

        aPlay.isChecked = permissions.player
        aPlay.setOnCheckedChangeListener { _, _ ->
            permissions.player = !permissions.player
            NetworkClient.INSTANCE.change_permissions(userId, permissions)
        }

        aControll.isChecked = permissions.controls
        aControll.setOnCheckedChangeListener { _, _ ->
            permissions.controls = !permissions.controls
            NetworkClient.INSTANCE.change_permissions(userId, permissions)
        }

        // For members that are not kickable, the switches ignore taps and the kick button is
        // hidden, so the dialog only displays their permissions.
        if(isKickable) {
            bKick.text = "Kick $userName"
            bKick.setOnClickListener {
                NetworkClient.INSTANCE.kick_player(userId)
                dialog!!.dismiss()
                mainActivity.userDialog = null
            }
        } else {
            aChat.isClickable = false
            aControll.isClickable = false
            aPlay.isClickable = false
            bKick.visibility = View.GONE
        }

        // Clears userDialog on any dismissal, including the back button or an outside tap, since
        // the dialog is cancelable.
        dialog!!.setOnDismissListener { mainActivity.userDialog = null }
        // Published before show so MainActivity can find the open dialog by member identifier.
        mainActivity.userDialog = Pair(userId, dialog!!)
        dialog!!.show()
        // The window size is set after show, so the dialog spans the screen width and wraps its
        // content height.
        dialog!!.window?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    inner class ViewHolder(listItemView: View) :
        RecyclerView.ViewHolder(listItemView) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        val userName: TextView = itemView.findViewById(R.id.userName)
        /**
         * Views are looked up once per holder and reused across every rebind.
         */
        val rvuAdmin: ImageView = itemView.findViewById(R.id.rvuAdmin)
        val userBody: ConstraintLayout = itemView.findViewById(R.id.userBody)
        val userFooter: ConstraintLayout = itemView.findViewById(R.id.userFooter)
        val userSettings: ImageView = itemView.findViewById(R.id.userSettings)

    }

}
