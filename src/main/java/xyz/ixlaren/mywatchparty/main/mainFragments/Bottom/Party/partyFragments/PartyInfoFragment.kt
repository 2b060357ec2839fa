/*
 * Shows the current party's room id and password, lets the user share them through a send chooser,
 * and lets them leave the room. It also opens a dialog for playing a link and an options dialog
 * with help, theme and party-lock controls. While the fragment is resumed, a NetCallback is
 * registered with NetworkClient to keep the lock icon and the lock button in step with the room.
 * The dialogShown flag lets only one of the play and options dialogs open at a time, and dismiss
 * listeners reset it. The lock button only exists after the options dialog has been built, so
 * callbacks that arrive before then leave it untouched.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments

import android.app.ActionBar
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class PartyInfoFragment : Fragment() {
    var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var netCallback: NetCallback? = null
    /**
     * True while the play or options dialog is open. Both button handlers check it, so a second
     * tap cannot stack another dialog.
     */
    private var dialogShown = false
    /**
     * Guards the theme dialog, which opens from inside the options dialog, against being opened
     * twice.
     */
    private var dialogInnerShown = false

    private var btnOptions: Button? = null
    /**
     * Stays null until showDialogOptions inflates the options layout. After that it keeps pointing
     * at that dialog's button, even once the dialog is dismissed, so the network callbacks update
     * it.
     */
    var btnToggleLock: Button? = null

    /**
     * Its tag, "locked" or "unlocked", is set in onRoomLock and read by showDialogOptions to label
     * the lock button.
     */
    var imgLock: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not a MainActivity.
        mainActivity = requireActivity() as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_party_info, container, false)

        imgLock = rootView!!.findViewById(R.id.imgLock)
        btnOptions = rootView!!.findViewById(R.id.btnOptions)
        val btnLeave = rootView!!.findViewById<Button>(R.id.btnLeave)

        val partyInfo = rootView!!.findViewById<ConstraintLayout>(R.id.partyInfo)
        // Tapping the info area shares a plain-text line built from the current room id and
        // password, for example "Room: 42, Password: abc".
        partyInfo.setOnClickListener{
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Room: ${NetworkClient.INSTANCE.room_id}, Password: ${NetworkClient.INSTANCE.room_password}")
            sendIntent.type = "text/plain"
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        val btnPfu = rootView!!.findViewById<Button>(R.id.btnPfu)
        btnPfu.setOnClickListener{
            if(!dialogShown){
                showDialogPlay()
            }
        }

        btnOptions?.setOnClickListener{
            if(!dialogShown){
                showDialogOptions()
            }
        }

        btnLeave.setOnClickListener{
            NetworkClient.INSTANCE.disconnect()
        }

        // These texts are filled once, when the view is created, so a later room change shows only
        // after the view is rebuilt.
        rootView?.findViewById<TextView>(R.id.roomIdInfo)?.text = NetworkClient.INSTANCE.room_id
        rootView?.findViewById<TextView>(R.id.roomPassInfo)?.text = NetworkClient.INSTANCE.room_password

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // A new callback is built on every resume. onPause removes the previous one, so only one
        // is registered while the fragment is resumed.
        netCallback = object: NetCallback(){
            override fun onRoomLock(locked: Boolean) {
                mainActivity?.runOnUiThread{
                    if(locked) {
                        imgLock?.tag = "locked"
                        imgLock?.setImageResource(R.drawable.ic_lock_closed)
                        btnToggleLock?.text = "Unlock Party"
                    }
                    else if(!locked) {
                        imgLock?.tag = "unlocked"
                        imgLock?.setImageResource(R.drawable.ic_lock_open)
                        btnToggleLock?.text = "Lock Party"
                    }
                }
            }

            override fun onClientList(clients: List<Packet.ClientData>?) {
                super.onClientList(clients)
                mainActivity?.runOnUiThread{
                    // Only the room admin sees the lock button, judged by comparing this client's
                    // identifier with room_admin each time a client list arrives.
                    btnToggleLock?.isVisible = NetworkClient.INSTANCE.identifier == NetworkClient.INSTANCE.room_admin
                }
            }
        }
        NetworkClient.INSTANCE.addListener(netCallback!!)
        // Calling the callback directly brings the icon in line with the lock state held now.
        // onResume runs on the UI thread, so runOnUiThread runs the block at once.
        netCallback!!.onRoomLock(NetworkClient.INSTANCE.room_locked)
        // On resume this sets enabled, while onClientList sets visibility. Both do nothing until
        // the options dialog has assigned btnToggleLock.
        btnToggleLock?.isEnabled = NetworkClient.INSTANCE.identifier == NetworkClient.INSTANCE.room_admin
    }

    override fun onPause() {
        super.onPause()
        if(netCallback != null)
            // Removing the listener while paused stops room events from touching the views.
            NetworkClient.INSTANCE.removeListener(netCallback!!)
    }

    private fun showDialogPlay() {
        // The flag is set before the dialog is built, so taps that arrive during setup are
        // ignored.
        dialogShown = true
        mainActivity?.currentFocus?.clearFocus()
        val dialogPlay = Dialog(mainActivity!!)
        // Back or an outside tap also dismisses the dialog, which reaches the dismiss listener
        // that clears dialogShown.
        dialogPlay.setCancelable(true)
        val customLayout = mainActivity!!.layoutInflater.inflate(R.layout.custom_dialog_pfu, null)
        dialogPlay.setContentView(customLayout)

        val btnClose = customLayout.findViewById<ImageButton>(R.id.btnClose)
        btnClose.setOnClickListener{
            dialogPlay.dismiss()
        }

        val pfuTxt = customLayout.findViewById<EditText>(R.id.pfuTxt)
        val btnPlay = customLayout.findViewById<Button>(R.id.btnPlay)

        btnPlay.setOnClickListener {
            // A YouTube link is tried first. If it fails, the other-URL check runs: a supported
            // media link plays in the Exo player, anything else shows the error snackbar.
            Packet.PlayerUrl.validateYouTubeUrl(pfuTxt.text.toString()){url ->
                if(url == null){
                    Packet.PlayerUrl.validateOtherUrl(pfuTxt.text.toString()){otherUrl ->
                        mainActivity?.runOnUiThread {
                            if (otherUrl != null) {
                                dialogPlay.dismiss()
                                NetworkClient.INSTANCE.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.Exo, otherUrl))
                            } else mainActivity?.showSnackBar(
                                "Invalid link and/or unsupported format!",
                                Snackbar.LENGTH_LONG,
                                customLayout,
                                pfuTxt
                            )
                        }
                    }
                }else{
                    dialogPlay.dismiss()
                    // The url handed back by the validator is sent, not the raw text from the
                    // field.
                    NetworkClient.INSTANCE.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, url))
                }
            }
        }

        dialogPlay.setOnDismissListener {
            dialogShown = false
        }

        dialogPlay.show()
        // The layout is applied after show() so the dialog spans the full screen width and wraps
        // its height.
        dialogPlay.window?.setLayout(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.WRAP_CONTENT
        )

        // The activity keeps a list of the dialogs it has opened.
        mainActivity?.dialogs?.add(dialogPlay)
    }

    private fun showDialogOptions() {
        dialogShown = true
        mainActivity?.currentFocus?.clearFocus()
        val dialogOption = Dialog(mainActivity!!)
        dialogOption.setCancelable(true)
        val customLayout = mainActivity!!.layoutInflater.inflate(R.layout.custom_dialog_options, null)
        dialogOption.setContentView(customLayout)

        val btnHelp       = customLayout.findViewById<Button>(R.id.btnHelp)
        val btnChangeTheme = customLayout.findViewById<Button>(R.id.btnChangeTheme)
        val btnClose      = customLayout.findViewById<ImageButton>(R.id.btnClose)
        // Storing the button in the field lets onRoomLock and onClientList relabel it and show or
        // hide it while the dialog is open.
        btnToggleLock     = customLayout.findViewById(R.id.btnToggleLock)

        btnClose.setOnClickListener{
            dialogOption.dismiss()
            dialogShown = false
        }

        btnHelp.setOnClickListener{
            val url = "http://streamhub.example/getting-started"
            // The help page opens in an external viewer through ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        btnChangeTheme.setOnClickListener {
            if(!dialogInnerShown) {
                showThemeDialog()
            }
        }

        // If no lock event has set the tag yet, the tag is null and the button reads "Lock Party".
        if(imgLock?.tag == "locked")
            btnToggleLock?.text = "Unlock Party"
        else
            btnToggleLock?.text = "Lock Party"

        btnToggleLock?.setOnClickListener{
            // Only the admin sends the request, asking for the opposite of room_locked. The label
            // and icon change only when onRoomLock reports the new state.
            if(NetworkClient.INSTANCE.identifier == NetworkClient.INSTANCE.room_admin) {
                val packet = Packet(Packet.Type.RoomLock)
                packet.locked = !NetworkClient.INSTANCE.room_locked
                NetworkClient.INSTANCE.stream.send(packet)
            }
        }

        dialogOption.setOnDismissListener {
            dialogShown = false
        }

        dialogOption.show()
        dialogOption.window?.setLayout(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.WRAP_CONTENT
        )

        mainActivity?.dialogs?.add(dialogOption)
    }

    private fun showThemeDialog(){
        dialogInnerShown = true

        val builder = AlertDialog.Builder(context)

        builder.setTitle("Choose a theme")
        val styles = arrayOf("System default", "Day", "Night")
        // Maps the current night mode to a list index: MODE_NIGHT_NO gives 1 (Day), MODE_NIGHT_YES
        // gives 2 (Night), and any other mode gives 0.
        var checkedItem = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> 1
            AppCompatDelegate.MODE_NIGHT_YES -> 2
            else -> 0 // All other modes are shown as system default
        }
        // Picking an item only records the index. Nothing is applied until OK is pressed.
        builder.setSingleChoiceItems(styles, checkedItem) { _, which ->
            checkedItem = which
        }
        builder.setPositiveButton("OK") { _, _ ->
            val sharedPref = mainActivity?.getSharedPreferences(
                "theme", Context.MODE_PRIVATE)
            // The index is saved under "theme_num" in the "theme" preferences and the matching
            // night mode is applied. For example, choosing Night stores 2 and sets MODE_NIGHT_YES,
            // which makes AppCompat recreate started activities.
            when (checkedItem) {
                0 -> {
                    sharedPref?.edit()?.putInt("theme_num", 0)?.commit()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
                1 -> {
                    sharedPref?.edit()?.putInt("theme_num", 1)?.commit()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                2 -> {
                    sharedPref?.edit()?.putInt("theme_num", 2)?.commit()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

            }
        }
        // Cancel only dismisses, so the recorded index is discarded.
        builder.setNegativeButton("Cancel") { _, _ ->  }
        val dialog = builder.create()
        // Runs for OK, Cancel and back alike, so the options dialog can open the theme dialog
        // again.
        dialog.setOnDismissListener {
            dialogInnerShown = false
        }
        dialog.show()

        mainActivity?.dialogs?.add(dialog)
    }
}
