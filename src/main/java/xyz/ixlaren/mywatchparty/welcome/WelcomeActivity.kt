/*
 * Sets up the start screen: it applies the saved night-mode choice, starts the ads SDK and shows
 * the menu fragment, which can later be swapped through changeFragment. On each resume it shows
 * any pending disconnect reason from NetworkClient once. It then checks the protocol, opens the
 * update screen if the answer is "outdated", and preloads an interstitial ad in the background.
 * startLoadingAd, loadAd and the shared loading dialog are tied together by the loadingAd flag and
 * the afterLoadAd callback. A caller that asks for an ad while a load is running sees the dialog,
 * and its callback runs when the load ends.
 */
package xyz.ixlaren.mywatchparty.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.update.UpdateActivity
import xyz.ixlaren.mywatchparty.welcome.welcomeFragments.JoinFragment
import xyz.ixlaren.mywatchparty.welcome.welcomeFragments.MenuFragment

class WelcomeActivity : AppCompatActivity()
{
    /**
     * Each fragment is created once per activity instance and reused on every changeFragment call.
     */
    val menuFragment = MenuFragment()
    val joinFragment = JoinFragment()
    /**
     * One dialog is reused for every loading display; it is null until onCreate, so the ?. calls
     * elsewhere do nothing before then.
     */
    var lDialog: Dialog? = null
    /**
     * Only the latest callback is kept. Each startLoadingAd call replaces it, so an earlier
     * caller's callback is dropped if a second call comes before the load ends.
     */
    private var afterLoadAd: (() -> Unit)? = null
    /**
     * True from the start of loadAd until either load callback fires; while it is set, no second
     * load starts.
     */
    private var loadingAd = false
    companion object
    {
        // Matches one to ten non-whitespace characters: "abc" passes, while "a b" and an
        // 11-character name fail.
        const val USERNAME_REGEX = "^\\S{1,10}$"
        // Held in the companion so a loaded ad outlives this activity instance; it is cleared once
        // shown, so each ad shows at most once.
        var mInterstitialAd: InterstitialAd? = null

    }
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        supportActionBar?.hide()
        val sharedPrefrences = this.getSharedPreferences("theme", Context.MODE_PRIVATE)
        val editor = sharedPrefrences?.edit()
        // Defaults to 0 when nothing is stored, so the first run writes 0 and follows the system
        // setting; values other than 0, 1 or 2 leave the night mode unchanged.
        val themenum = sharedPrefrences.getInt("theme_num", 0)

        when (themenum)
        {
            0 ->
            {
                editor?.putInt("theme_num", 0)?.commit()
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            1 ->
            {
                editor?.putInt("theme_num", 1)?.commit()
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            2 ->
            {
                editor?.putInt("theme_num", 2)?.commit()
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
        lDialog = Dialog(this)
        val configuration = RequestConfiguration.Builder().build()
        MobileAds.setRequestConfiguration(configuration)
        MobileAds.initialize(this) { }
        // On recreation the fragment manager restores the shown fragment itself, and replacing it
        // would reset the screen.
        if (savedInstanceState == null)
            changeFragment(menuFragment)
    }

    public fun changeFragment(fragment: Fragment)
    {
        // commitAllowingStateLoss lets the swap run even after state is saved, but such a swap can
        // be lost if the activity is later restored.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container_view, fragment).commitAllowingStateLoss()
    }

    /**
     * Shows a snackbar with the specfied parameters
     */
    fun showSnackBar(text: String, duration: Int, anchorView: View?)
    {
        val snackBar = Snackbar.make(
            findViewById(android.R.id.content), text, duration
        ) // Wrap in a snackbar object
        val snackBarLayout = snackBar.view as Snackbar.SnackbarLayout // Get the view

        val textView =
            snackBarLayout.findViewById<View>(com.google.android.material.R.id.snackbar_text)
        textView.visibility = View.INVISIBLE // Hide the guts

        snackBarLayout.setPadding(0, 0, 0, 0) // Make the snackbar full width (hackily)
        snackBar.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
        // Make a clean new view
        val inflater = LayoutInflater.from(this)
        val snackView = inflater.inflate(R.layout.snackbar_layout, null)
        val snackText = snackView.findViewById<TextView>(R.id.snack_text) // Get the view
        snackText.text = text // Set the text
        snackView.setOnClickListener {
            snackBar.dismiss()
        } // Hide when tapped
        // Index 0 puts the custom view first among the layout's children.
        snackBarLayout.addView(snackView, 0) // Place view on the base layout
        if (anchorView != null)
        {
            snackBar.anchorView = anchorView
        }
        snackBar.show() // Show it
    }

    /**
     * Checks for disconnect_reason
     */


    override fun onResume()
    {
        super.onResume()
        // Null and empty reasons both skip the snackbar; clearing the reason afterwards makes it
        // show only once.
        if (NetworkClient.INSTANCE.disconnect_reason != null && NetworkClient.INSTANCE.disconnect_reason?.isNotEmpty() == true)
        {
            showSnackBar(NetworkClient.INSTANCE.disconnect_reason
                ?: "Error connecting to server!", Snackbar.LENGTH_SHORT, null)
            NetworkClient.INSTANCE.disconnect_reason = null
        }
        NetworkClient.validateProtocol()
        {
            // The comparison ignores case, so "OUTDATED" also redirects; the redirect is posted to
            // the UI thread with runOnUiThread.
            if (it.equals("outdated", ignoreCase = true))
            {
                runOnUiThread()
                {
                    toUpdateActivity()
                }
            }
        }
        // A background preload shows no dialog, and the empty lambda replaces any earlier waiting
        // callback.
        startLoadingAd(true) {}

    }

    /**
     * Redirect to updateActivity
     */
    public fun toUpdateActivity()
    {
        val intent = Intent(this, UpdateActivity::class.java)
        startActivity(intent)
        this.overridePendingTransition(R.anim.enter, R.anim.enter)
    }

    /**
     * Returns the username
     */
    public fun getUsernamePreferences(): String
    {
        val sharedPrefrences = this.getSharedPreferences("mywatchparty", Context.MODE_PRIVATE)
        // Returns an empty string when no username has been saved.
        return "${sharedPrefrences.getString("Username", "")}"
    }




    /**
     * If a load is running, the dialog shows whatever inBackground says. If no ad exists, a load
     * starts and the dialog shows only when inBackground is false. If an ad is already loaded,
     * nothing happens and the callback is not invoked here.
     */
    public fun startLoadingAd(inBackground: Boolean, callback: (() -> Unit)? = null)
    {
        afterLoadAd = callback
        if (loadingAd)
            showLoadingDialog()
        else if (mInterstitialAd == null)
        {
            if (!inBackground)
                showLoadingDialog()
            loadAd()
        }
    }

    fun showLoadingDialog()
    {
        currentFocus?.clearFocus()
        // The dialog is not cancelable, so only the ad load callbacks dismiss it.
        lDialog?.setCancelable(false)
        // A fresh layout is inflated on every call and replaces the dialog's previous content.
        val myLayout: View = layoutInflater.inflate(R.layout.custom_dialog_loading, null)

        lDialog?.setContentView(myLayout)



        var dialogWindow = lDialog?.window
        dialogWindow?.setBackgroundDrawable(
            ColorDrawable(getColor(R.color.invisible)))
        dialogWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lDialog?.show()
    }

    private fun loadAd()
    {
        // Set before the request so that a startLoadingAd call during loading shows the dialog
        // instead of starting a second load.
        loadingAd = true
        var adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            // Failure and success both clear the flag, close the dialog and run the stored
            // callback, so a waiting caller goes on whether or not an ad is available.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
                Log.e("Ad", adError.toString())
                loadingAd = false
                lDialog?.dismiss()
                afterLoadAd?.invoke()
            }


            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null
                    }

                }
                loadingAd = false
                lDialog?.dismiss()
                afterLoadAd?.invoke()
            }

        })
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
