/*
 * Lets the user type a room ID and password and join that room through the shared NetworkClient
 * singleton. A join click locks the inputs and then calls connect_join, either at once or after
 * handing the call to the activity's ad loading. The outcome arrives through a NetCallback that is
 * registered in onResume and removed in onPause. On connect it opens MainActivity; on disconnect
 * it shows any reason and unlocks the inputs.
 */
package xyz.ixlaren.mywatchparty.welcome.welcomeFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.welcome.WelcomeActivity

class JoinFragment : Fragment() {

    var welcomeActivity: WelcomeActivity? = null
    private var rootView: View? = null
    var btnJoinRoom: Button? = null
    var btnGoBack: Button? = null
    var txtRoomID: EditText? = null
    var txtRoomPass: EditText? = null
    private var netCallback: NetCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_join, container, false)
        welcomeActivity = requireActivity() as WelcomeActivity

        txtRoomID = rootView?.findViewById(R.id.roomID)
        txtRoomPass = rootView?.findViewById(R.id.roomPass)
        btnGoBack = rootView?.findViewById(R.id.btnGoBack)
        btnJoinRoom = rootView?.findViewById(R.id.btnJoinRoom)
        btnJoinRoom?.setOnClickListener {
            // All four controls are disabled before connecting, so a second join cannot start
            // until onDisconnect re-enables them. The username comes from the activity's stored
            // preferences.
            val connect: () -> Unit = {
                txtRoomID?.isEnabled = false
                txtRoomPass?.isEnabled = false
                btnGoBack?.isEnabled = false
                btnJoinRoom?.isEnabled = false

                NetworkClient.INSTANCE.connect_join(welcomeActivity?.getUsernamePreferences()!!, txtRoomID!!.text.toString(), txtRoomPass!!.text.toString())
            }

            // If no interstitial ad is held and the activity is present, the connect lambda is
            // passed to startLoadingAd to run later. Otherwise it runs right away.
            if (WelcomeActivity.mInterstitialAd == null && welcomeActivity != null)
                welcomeActivity?.startLoadingAd(false, connect)
            else
                connect()
        }
        btnGoBack?.setOnClickListener {
            welcomeActivity?.changeFragment(welcomeActivity!!.menuFragment)
        }

        return rootView
    }

    override fun onPause() {
        super.onPause()

        welcomeActivity?.currentFocus?.clearFocus()

        // The listener is removed on pause so a paused fragment does not react to network events.
        // onResume builds and adds a new one each time.
        if(netCallback != null)
            NetworkClient.INSTANCE.removeListener(netCallback!!)
    }

    override fun onResume() {
        super.onResume()

        netCallback = object : NetCallback() {
            override fun onConnect(connected: Boolean) {
                super.onConnect(connected)

                // UI work is posted with runOnUiThread because the callback's thread is not
                // assumed to be the main one.
                welcomeActivity?.runOnUiThread {
                    val intent = Intent(welcomeActivity, MainActivity::class.java)
                    welcomeActivity?.startActivity(intent)
                    welcomeActivity?.overridePendingTransition(R.anim.enter, R.anim.enter);
                }
            }

            override fun onDisconnect(outdated: Boolean) {
                super.onDisconnect(outdated)

                if(outdated)
                    welcomeActivity?.toUpdateActivity()

                // A non-empty reason is shown once and then cleared, so a later disconnect without
                // a new reason shows no snackbar.
                if (NetworkClient.INSTANCE.disconnect_reason != null && NetworkClient.INSTANCE.disconnect_reason!!.isNotEmpty()) {
                    welcomeActivity?.showSnackBar(
                            NetworkClient.INSTANCE.disconnect_reason ?: "Error connecting to server!",
                            Snackbar.LENGTH_SHORT, btnJoinRoom)

                    NetworkClient.INSTANCE.disconnect_reason = null
                }

                // The inputs are re-enabled after every disconnect, including an outdated one, so
                // the user can try again.
                welcomeActivity?.runOnUiThread {
                    txtRoomID?.isEnabled = true
                    txtRoomPass?.isEnabled = true
                    btnGoBack?.isEnabled = true
                    btnJoinRoom?.isEnabled = true
                }
            }
        }
        NetworkClient.INSTANCE.addListener(netCallback!!)
    }
}
