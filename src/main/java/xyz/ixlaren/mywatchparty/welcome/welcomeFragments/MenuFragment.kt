/*
 * Runs the welcome menu screen, with a username field and create, join, website and theme buttons.
 * Create and join first check the username against WelcomeActivity.USERNAME_REGEX. Create then
 * locks the controls and asks the shared NetworkClient to open a session, sometimes only after an
 * ad step. Join only switches to the activity's join fragment. From onResume to onPause a
 * NetCallback listens on NetworkClient: a connect opens MainActivity, and a disconnect unlocks the
 * controls and shows the server's reason.
 */
package xyz.ixlaren.mywatchparty.welcome.welcomeFragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.welcome.WelcomeActivity

class MenuFragment : Fragment() {
    /**
     * Set in onCreateView and null before it, so every listener reaches the activity through safe
     * calls.
     */
    var welcomeActivity: WelcomeActivity? = null
    private var rootView: View? = null
    private var btnCreate: Button? = null
    private var btnJoin: Button? = null
    private var btnWebsite: Button? = null
    private var btnTheme: Button? = null
    /**
     * Filled from the saved username when the view is built, read by both the create and join
     * checks, and written back in onPause.
     */
    var usernameText: EditText? = null
    /**
     * Guards the theme dialog against opening twice. It is set when the dialog opens and cleared
     * on OK, on Cancel, or when the dialog is dismissed.
     */
    private var dialogShown = false

    /**
     * Kept so that onPause can remove the same instance that onResume registered.
     */
    private var netCallback: NetCallback? = null

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false)

        //Get Activity
        welcomeActivity = requireActivity() as WelcomeActivity

        //Find important Views
        btnCreate = rootView?.findViewById(R.id.btnCreate)
        btnJoin = rootView?.findViewById(R.id.btnJoin)
        btnWebsite = rootView?.findViewById(R.id.btnWebsite)
        btnTheme = rootView?.findViewById(R.id.btnTheme)
        // The !! makes a layout without usernameText fail here, not later in the click handlers.
        usernameText = rootView?.findViewById<EditText>(R.id.usernameText)!!
        usernameText?.setText(welcomeActivity?.getUsernamePreferences())

        //Set Website Button Intent
        btnWebsite?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses ACTION_VIEW, so some other app shows the page, and startActivity throws
                // ActivityNotFoundException if no app can handle it.
                val uri = Uri.parse("http://videosite.example/home")

                val intent = Intent(Intent.ACTION_VIEW, uri)

                startActivity(intent)
            }
        })

        //Set Create Button OnClickListener
        btnCreate?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                //Get TextInput
                val input = usernameText?.text.toString()

                //Start With Validation
                if (input.matches(WelcomeActivity.USERNAME_REGEX.toRegex())) {
                    //disable options and connect
                    val connect = {
                        btnCreate?.isEnabled = false
                        usernameText?.isEnabled = false
                        btnJoin?.isEnabled = false
                        btnWebsite?.isEnabled = false
                        btnTheme?.isEnabled = false

                        NetworkClient.INSTANCE.connect_create(usernameText!!.text.toString())
                    }

                    //Start Loading Ad
                    if (WelcomeActivity.mInterstitialAd == null && welcomeActivity != null) {
                        // When no interstitial is cached, the buttons stay enabled and the connect
                        // waits until startLoadingAd runs connect; otherwise it runs at
                        // once.
                        welcomeActivity?.startLoadingAd(false, callback = connect)
                    } else {
                        // Reached when an interstitial is already cached or the activity reference
                        // is null.
                        connect()
                    }
                } else {
                    //Show Feedback
                    welcomeActivity?.showSnackBar("Invalid Username!", Snackbar.LENGTH_SHORT, usernameText)
                }
            }
        })

        btnJoin?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                //Get TextInput
                val input = usernameText?.text.toString()

                //Start With Validation
                if (input.matches(WelcomeActivity.USERNAME_REGEX.toRegex())) {
                    //change Fragment
                    if(welcomeActivity != null) {
                        // Join opens no connection here. It only validates the name and moves to
                        // the join fragment that the activity holds.
                        welcomeActivity?.changeFragment(welcomeActivity!!.joinFragment)
                    }
                } else {
                    //Show Feedback
                    welcomeActivity?.showSnackBar("Invalid Username!", Snackbar.LENGTH_SHORT, usernameText)
                }
            }
        })

        btnTheme?.setOnClickListener(View.OnClickListener {
            // Drops taps while a theme dialog is already open.
            if(dialogShown) return@OnClickListener

            showThemeDialog()
        })

        return rootView
    }

    private fun showThemeDialog() {
        dialogShown = true
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Choose a theme")
        val items = arrayOf<CharSequence>("System default", "Day", "Night")
        var checkedItem: Int
        val theme = AppCompatDelegate.getDefaultNightMode()
        // Maps the current mode to a list index: MODE_NIGHT_NO gives 1 ("Day"), MODE_NIGHT_YES
        // gives 2 ("Night"), and every other mode, including follow-system, gives 0.
        checkedItem = when (theme) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                1
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                2
            }
            else -> {
                0
            }
        }
        // A tap only records the index. Nothing is saved or applied until OK, and Cancel throws
        // the choice away.
        builder.setSingleChoiceItems(items, checkedItem) { dialog, which ->
            checkedItem = which
        }
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            val prefs = welcomeActivity?.getSharedPreferences("theme", Context.MODE_PRIVATE)?.edit()
            // Stores the index under "theme_num" in the "theme" preferences with a blocking
            // commit, then applies the matching mode. For example, choosing "Night" stores 2 and
            // sets MODE_NIGHT_YES. AppCompat may recreate the running activities when the mode
            // changes.
            when (checkedItem) {
                0 -> {
                    prefs?.putInt("theme_num", 0)?.commit()
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    )
                }
                1 -> {
                    prefs?.putInt("theme_num", 1)?.commit()
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                }
                2 -> {
                    prefs?.putInt("theme_num", 2)?.commit()
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                    )
                }
            }
            dialogShown = false
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialogShown = false }
        // create and show the alert dialog
        val dialog = builder.create()
        // Covers a back press or a tap outside the dialog, which neither button handles, so the
        // theme button works again afterwards.
        dialog.setOnDismissListener {
            dialogShown = false
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // A new callback is built on each resume. Its UI work is posted with runOnUiThread instead
        // of assuming that NetworkClient calls it on the main thread.
        netCallback = object : NetCallback() {
            override fun onConnect(connected: Boolean) {
                super.onConnect(connected)

                welcomeActivity?.runOnUiThread {
                    //Start MainActivity
                    val intent = Intent(welcomeActivity, MainActivity::class.java)
                    // Clearing the task takes the welcome screen off the back stack, so Back from
                    // MainActivity does not return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    welcomeActivity?.startActivity(intent)
                    welcomeActivity?.overridePendingTransition(R.anim.enter, R.anim.enter)
                }
            }

            override fun onDisconnect(outdated: Boolean) {
                super.onDisconnect(outdated)

                // An outdated client is sent to the update screen, but the code below still runs
                // and shows the reason and unlocks the controls.
                if (outdated) {
                    welcomeActivity?.toUpdateActivity()
                }

                // A snackbar appears only when the server gave a reason that is not empty.
                if (NetworkClient.INSTANCE.disconnect_reason != null &&  NetworkClient.INSTANCE.disconnect_reason!!.isNotEmpty()) {
                    welcomeActivity?.showSnackBar(NetworkClient.INSTANCE.disconnect_reason ?: "Error connecting to server!", Snackbar.LENGTH_SHORT, btnCreate)
                }

                // Undoes the lock that the create button's connect step put on these five
                // controls.
                welcomeActivity?.runOnUiThread {
                    btnCreate?.isEnabled = true
                    usernameText?.isEnabled = true
                    btnJoin?.isEnabled = true
                    btnWebsite?.isEnabled = true
                    btnTheme?.isEnabled = true
                }
            }
        }

        // Registered only while the fragment is resumed, so connect and disconnect events that
        // arrive while it is paused are not handled by this fragment.
        NetworkClient.INSTANCE.addListener(netCallback!!)
    }

    override fun onPause() {
        super.onPause()
        // Saves on every pause, whatever the field holds, even text that would fail validation.
        saveUsernamePreference()
        welcomeActivity?.currentFocus?.clearFocus()

        if(netCallback != null) {
            NetworkClient.INSTANCE.removeListener(netCallback!!)
        }
    }

    private fun saveUsernamePreference() {
        // Uses the "mywatchparty" preferences file, key "Username", written with apply so that it
        // does not block the UI thread.
        welcomeActivity?.getSharedPreferences("mywatchparty", Context.MODE_PRIVATE)
            ?.edit()?.putString("Username", usernameText?.text.toString())
            ?.apply()
    }
}
