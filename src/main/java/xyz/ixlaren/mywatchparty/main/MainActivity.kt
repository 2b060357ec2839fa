/*
 * Hosts a watch-party screen that splits the window between a video player (the top fragment
 * container) and navigation-driven tabs (the bottom container). MainActivity registers a
 * NetCallback with NetworkClient.INSTANCE in onResume and removes it in onPause. Server player
 * updates flow through onPlayerSync, which picks the ExoFragment or YoutubeFragment and then
 * plays, pauses or seeks it to match the shared state. Orientation changes, a resize button and
 * picture-in-picture each move the h_gl and v_gl guidelines or rewrite ConstraintSet links to
 * rearrange the two containers.
 */
package xyz.ixlaren.mywatchparty.main

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.app.Dialog
import android.app.PictureInPictureParams
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.Utils
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.main.mainFragments.Top.ExoFragment
import xyz.ixlaren.mywatchparty.main.mainFragments.Top.YoutubeFragment
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.rcv_videos.Video
import xyz.ixlaren.mywatchparty.welcome.WelcomeActivity
import kotlin.math.abs

/**
 * Keeps a single ExoFragment and YoutubeFragment for its lifetime and swaps them into the top
 * container, so player calls always go to the same instances.
 */
class MainActivity : AppCompatActivity() {

    var container: ConstraintLayout? = null
    private var top_host_fragment: FragmentContainerView? = null
    var bottom_host_fragment: FragmentContainerView? = null
    var navView: BottomNavigationView? = null
    var h_gl: Guideline? = null
    var v_gl: Guideline? = null
    /**
     * True while the bottom pane is expanded over the player; the resize button reads it to choose
     * between expandBottom and collapseBottom.
     */
    private var isResized = false
    private var btnResize: ImageButton? = null
    private var netCallback: NetCallback? = null

    var isChatHidden = false
    /**
     * Every dialog in this list is dismissed when the layout switches to landscape.
     */
    var dialogs = ArrayList<Dialog>()
    /**
     * Pairs a client identifier with the dialog shown for that client; onClientList dismisses the
     * dialog once that identifier is no longer in the client list.
     */
    var userDialog: Pair<Int, Dialog>? = null

    val exoFragment: ExoFragment = ExoFragment()
    val youtubeFragment: YoutubeFragment = YoutubeFragment()

    /**
     * The companion state lives for the whole process, so it outlasts recreation of this activity.
     */
    companion object {
        const val EXO_PLAYER_TAG = "EXO"
        const val YOUTUBE_PLAYER_TAG = "YT"
        var videos = ArrayList<Video>()
        private var storedState = HashMap<String, Any>()
        // Overwrites any earlier value under the same key; onPlayerSync writes "url" and
        // "position" here on every player update.
        fun storeState(key: String, value: Any) { storedState[key] = value }
        // Returns default only when the key was never stored, because storeState accepts only
        // non-null values.
        fun getState(key: String, default: Any): Any = storedState[key] ?: default
    }

    // Z TAGIEM !
    fun changeFragment(fragment: Fragment, tag: String) {
        // replace removes whichever player fragment is in the top container before adding the new
        // one under the tag; later findFragmentByTag checks rely on that tag. commit schedules the
        // transaction rather than running it at once.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.top_host_fragment, fragment, tag)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val sp = getSharedPreferences("theme", MODE_PRIVATE)
        val editor = sp?.edit()
        // A missing preference counts as 0 (follow system). The matching value is written back,
        // then the night mode is set; a value other than 0, 1 or 2 changes nothing.
        when(sp.getInt("theme_num", 0)) {
            0 -> { editor?.putInt("theme_num", 0)?.commit(); AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) }
            1 -> { editor?.putInt("theme_num", 1)?.commit(); AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) }
            2 -> { editor?.putInt("theme_num", 2)?.commit(); AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) }
        }
        container = findViewById(R.id.container)
        top_host_fragment = findViewById(R.id.top_host_fragment)
        bottom_host_fragment = findViewById(R.id.bottom_host_fragment)
        navView = findViewById(R.id.nav_view)
        h_gl = findViewById(R.id.h_gl)
        v_gl = findViewById(R.id.v_gl)
        val navController = findNavController(R.id.bottom_host_fragment)

        // These three destinations count as top-level, so the action bar shows no up arrow on any
        // of them.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_party, R.id.navigation_chat, R.id.navigation_browser
            ))
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        navView!!.setupWithNavController(navController)
        // An empty reselect listener stops a tap on the tab that is already selected from
        // re-navigating.
        navView!!.setOnNavigationItemReselectedListener {  }

        supportActionBar?.hide()
        btnResize = findViewById(R.id.btnResize)
        // Toggles between the expanded and collapsed bottom pane; both helpers also set isResized
        // themselves.
        btnResize?.setOnClickListener {
            if (!isResized) {
                expandBottom()
                isResized = true
            } else {
                collapseBottom()
                isResized = false
            }
        }
    }

    override fun onBackPressed() {
        // On the browser tab, back first walks the WebView history and returns to the party tab
        // once that history runs out. The party and chat tabs both select the party tab, so back
        // never leaves the activity from them.
        when(navView!!.selectedItemId) {
            R.id.navigation_browser -> {
                val webView = findViewById<WebView>(R.id.webview)
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    navView!!.selectedItemId = R.id.navigation_party
                }
            }
            R.id.navigation_party -> { navView!!.selectedItemId = R.id.navigation_party }
            R.id.navigation_chat -> { navView!!.selectedItemId = R.id.navigation_party }
            else -> super.onBackPressed()
        }
    }

    /**
     * Hides the Snackbar's built-in text view and removes its padding. It then inserts
     * R.layout.snackbar_layout at index 0 carrying the same text, and a tap on that view dismisses
     * the bar.
     */
    fun showSnackBar(text: String, duration: Int, view: View, anchorView: View?) {
        val snack = Snackbar.make(view, text, duration)
        val snackview = snack.view as Snackbar.SnackbarLayout
        val textView = snackview.findViewById<TextView>(
            com.google.android.material.R.id.snackbar_text)
        textView.visibility = View.INVISIBLE
        snackview.setPadding(0, 0, 0, 0)
        snack.animationMode = Snackbar.ANIMATION_MODE_FADE
        val view = LayoutInflater.from(this).inflate(R.layout.snackbar_layout, null)
        val snack_text = view.findViewById<TextView>(R.id.snack_text)
        snack_text.text = text
        view.setOnClickListener { snack.dismiss() }
        snackview.addView(view, 0)
        if (anchorView != null) {
            snack.anchorView = anchorView
        }
        snack.show()
    }

    fun goToWelcomeActivity() {
        val intent = Intent(this, WelcomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears this activity's task, so back from the welcome
        // screen does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.enter, R.anim.enter)
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the callback created in onResume, so a paused activity gets no network
        // events.
        netCallback?.let { NetworkClient.INSTANCE.removeListener(it) }
    }

    override fun onResume() {
        super.onResume()

        // With no connection the user is sent to the welcome screen. Otherwise any interstitial ad
        // WelcomeActivity holds is shown.
        if (!NetworkClient.INSTANCE.isConnected)
            goToWelcomeActivity()
        else if (WelcomeActivity.mInterstitialAd != null)
            WelcomeActivity.mInterstitialAd?.show(this)

        // A new callback is built on every resume. Each override hops to the UI thread because
        // network events arrive elsewhere.
        netCallback = object: NetCallback() {
            override fun onDisconnect(outdated: Boolean) {
                super.onDisconnect(outdated)
                runOnUiThread { goToWelcomeActivity() }
            }

            override fun onClientList(arr: List<Packet.ClientData>?) {
                super.onClientList(arr)
                // Example: userDialog is (7, dialog) and the list has identifiers 3 and 5, so
                // found stays false and the dialog is dismissed.
                runOnUiThread {
                    if (userDialog != null) {
                        var found = false
                        arr!!.forEach {
                            if (it.identifier == userDialog!!.first) {
                                found = true
                                return@forEach
                            }
                        }
                        if (!found) userDialog!!.second.dismiss()
                    }
                }
            }

            override fun onChatSync(arr: HashMap<Long, Packet.ChatMessage>?, count: Int) {
                super.onChatSync(arr, count)
                runOnUiThread {
                    if (arr != null) {
                        // The badge grows by count only while the chat tab is not selected. Two
                        // syncs of 3 new messages each leave it showing 6.
                        if (count > 0 && navView!!.selectedItemId != R.id.navigation_chat) {
                            val badge = navView!!.getOrCreateBadge(R.id.navigation_chat)
                            badge.number += count
                            badge.isVisible = true
                        }
                    }
                }
            }

            override fun onPlayerSync(player: Packet.Player, old: Packet.Player) {
                runOnUiThread {
                    // A negative position from the server is clamped to 0 before it is stored or
                    // used.
                    if (player.position < 0) player.position = 0

                    storeState("url", player.url.url)
                    storeState("position", player.position)

                    // A new URL reloads the media: if the right player fragment is already visible
                    // only its media changes, otherwise it is swapped in first. That branch
                    // returns before the play, pause and seek logic, and an unknown source type
                    // does nothing.
                    if (player.url != old.url) {
                        ChatFragment.INSTANCE?.adapter?.notifyDataSetChanged()
                        when(player.url.source) {
                            Packet.PlayerUrlType.Exo ->
                                if (supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG) != null && supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG)!!.isVisible) {
                                    exoFragment.setPlayerMedia(player.url.url, player.position)
                                } else {
                                    changeFragment(exoFragment, EXO_PLAYER_TAG)
                                    exoFragment.setPlayerMedia(player.url.url, player.position)
                                }
                            Packet.PlayerUrlType.YouTube ->
                                if (supportFragmentManager.findFragmentByTag(YOUTUBE_PLAYER_TAG) != null && supportFragmentManager.findFragmentByTag(YOUTUBE_PLAYER_TAG)!!.isVisible) {
                                    youtubeFragment.setPlayerMedia(player.url.url, player.position)
                                } else {
                                    changeFragment(youtubeFragment, YOUTUBE_PLAYER_TAG)
                                    youtubeFragment.setPlayerMedia(player.url.url, player.position)
                                }
                            else -> return@runOnUiThread
                        }
                        return@runOnUiThread
                    }

                    // The drift check below compares local progress from whichever player matches
                    // the source; if neither matches, both stay 0.
                    val isExoAvailable = player.url.source == Packet.PlayerUrlType.Exo
                    val isYTAvailable = player.url.source == Packet.PlayerUrlType.YouTube

                    val playerPosition: Long = player.position

                    var myPosition: Long = 0
                    var myMaxPosition: Long = 0

                    if (isExoAvailable) {
                        myPosition = exoFragment.getMediaPosition()
                        myMaxPosition = exoFragment.getMediaLength()
                    }

                    if (isYTAvailable) {
                        myPosition = youtubeFragment.mediaPosition
                        myMaxPosition = youtubeFragment.mediaLength
                    }

                    when (player.state) {
                        Packet.PlayerState.Paused -> {
                            if (isExoAvailable) exoFragment.pauseMedia()
                            if (isYTAvailable) youtubeFragment.pauseMedia()
                        }
                        Packet.PlayerState.Playing -> {
                            // Playback is resumed only while the server position is before the
                            // local media length, so a player at the end is not restarted.
                            if (playerPosition < myMaxPosition) {
                                if (isExoAvailable) exoFragment.playMedia()
                                if (isYTAvailable) youtubeFragment.playMedia()
                            }
                        }
                        else -> {}
                    }

                    // Re-sync only on a large drift and when the target lies within the media
                    if (abs(playerPosition - myPosition) > 2500 && playerPosition <= myMaxPosition + 50)
                    {
                        // Example: server 10000, local 6000, length 60000. The drift of 4000
                        // exceeds 2500 and 10000 is within 60000 + 50, so the player seeks to
                        // 10000.
                        val positionToSet: Long = if (playerPosition < 0) 0 else playerPosition
                        if (isExoAvailable) exoFragment.seekMedia(positionToSet)
                        if (isYTAvailable) youtubeFragment.seekMedia(positionToSet)
                    }
                }
            }
        }
        NetworkClient.INSTANCE.addListener(netCallback!!)
        // Replays the current server player against a fresh Packet.Player() as the old state, so
        // the screen syncs at once instead of waiting for the next update.
        netCallback!!.onPlayerSync(NetworkClient.INSTANCE.player, Packet.Player())

        // Applies the layout for the current orientation on every resume, since configuration
        // changes may have happened while paused.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            activityLandscape()
        else
            activityPortrait()

        currentFocus?.clearFocus()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            // Runs only while the message box has focus, on a touch-down. A touch outside the box,
            // the chat list and the send row clears focus and hides the keyboard. The event is
            // still passed on to super.
            if (v is EditText && v.id == R.id.typeMsgBox) {
                val viewRect = Rect()
                v.getGlobalVisibleRect(viewRect)
                val srvChatRect = Rect()
                ChatFragment.INSTANCE?.srvChat?.getGlobalVisibleRect(srvChatRect)
                val btnSendRect = Rect()
                ChatFragment.INSTANCE?.typeMsgBoxnbtnSend?.getGlobalVisibleRect(btnSendRect)
                // The outside-touch test runs only when neither the chat list rect nor the send
                // row rect contains the screen origin.
                if (!srvChatRect.contains(0, 0) && !btnSendRect.contains(0, 0)) {
                    if (!viewRect.contains(ev.rawX.toInt(), ev.rawY.toInt()) && !srvChatRect.contains(
                            ev.rawX.toInt(),
                            ev.rawY.toInt()
                        ) && !btnSendRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
                    ) {
                        v.clearFocus()
                        val imm =
                            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // From API N, layout changes are skipped while in picture-in-picture so the PiP window
        // keeps its player-only layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isInPictureInPictureMode) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) activityLandscape() else activityPortrait()
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) activityLandscape() else activityPortrait()
        }
    }

    fun hideSystemUI() {
        val decorView = window.decorView
        // On API R and later, the bars and the keyboard are hidden through the insets controller,
        // and a swipe shows the bars temporarily. Older versions use immersive-sticky flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun showSystemUI() {
        val decorView = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            val controller = window.insetsController
            if (controller != null) {
                controller.show(WindowInsets.Type.systemBars())
            }
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears the immersive flags that hideSystemUI or hideStatusBar
            // set.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Unlike hideSystemUI, this hides only the status bar, and on API R and later the content
     * still fits the system windows.
     */
    fun hideStatusBar() {
        val decorView = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars())
            }
        } else {
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun activityLandscape() {
        hideSystemUI()

        btnResize?.isVisible = false

        // Landscape forces the chat tab and hides the nav bar, so the right-hand pane always shows
        // chat.
        navView?.selectedItemId = R.id.navigation_chat
        navView?.visibility = View.GONE

        for (dialog in dialogs) {
            dialog.dismiss()
        }

        currentFocus?.clearFocus()

        // The player takes 70% of the width beside the chat, or all of it once isChatHidden is
        // set. activityPIP sets that flag, and this class never resets it to false.
        if (isChatHidden) {
            v_gl?.setGuidelinePercent(1.0f)
        } else
            v_gl?.setGuidelinePercent(0.7f)

        // A new ConstraintSet links the player from the container start to v_gl and the bottom
        // pane from v_gl to the container end. Both span the full height.
        val set = ConstraintSet()

        set.connect(R.id.top_host_fragment, ConstraintSet.TOP, R.id.container, ConstraintSet.TOP, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.BOTTOM, R.id.container, ConstraintSet.BOTTOM, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.START, R.id.container, ConstraintSet.START, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.END, R.id.v_gl, ConstraintSet.START, 0)

        set.connect(R.id.bottom_host_fragment, ConstraintSet.TOP, R.id.container, ConstraintSet.TOP, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.BOTTOM, R.id.container, ConstraintSet.BOTTOM, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.START, R.id.v_gl, ConstraintSet.END, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.END, R.id.container, ConstraintSet.END, 0)

        set.applyTo(container)
    }

    private fun activityPortrait() {
        showSystemUI()

        navView?.visibility = View.VISIBLE

        val set = ConstraintSet()

        // In portrait the player sits above h_gl and the bottom pane fills the space between the
        // resize button and the nav bar.
        set.connect(R.id.top_host_fragment, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.BOTTOM, R.id.h_gl, ConstraintSet.TOP, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
        set.connect(R.id.top_host_fragment, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)

        set.connect(R.id.bottom_host_fragment, ConstraintSet.TOP, R.id.btnResize, ConstraintSet.BOTTOM, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.BOTTOM, R.id.nav_view, ConstraintSet.TOP, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
        set.connect(R.id.bottom_host_fragment, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)

        set.applyTo(container)

        // Resets the guideline and button at once, so leaving landscape never keeps an expanded
        // pane.
        collapseBottomImmediate()
    }

    private fun expandBottom()
    {
        // Hides the player first, then animates h_gl from its current percent to 0 over 200, so
        // the bottom pane takes the whole height.
        top_host_fragment?.isVisible = false
        Utils.animValueChange(h_gl!!, (h_gl!!.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.0f, 200)
        btnResize?.setImageResource(R.drawable.ic_collapse)
        isResized = true
    }

    private fun collapseBottom()
    {
        Utils.animValueChange(h_gl!!, (h_gl!!.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.31f, 200)
        btnResize?.setImageResource(R.drawable.ic_expand)
        // Shows the player again after 300, once the 200-long guideline animation back to 0.31 is
        // finished.
        top_host_fragment?.postDelayed({ top_host_fragment?.isVisible = true }, 300)
        isResized = false
    }

    private fun collapseBottomImmediate()
    {
        // Sets the same 0.31 split as collapseBottom, but without animation or delay.
        h_gl?.setGuidelinePercent(0.31f)
        btnResize?.setImageResource(R.drawable.ic_expand)
        top_host_fragment?.isVisible = true
        btnResize?.isVisible = true
        isResized = false
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun activityPIP() {
        // Moving h_gl to 1.0 gives the player container the full height before the window shrinks.
        h_gl?.setGuidelinePercent(1.0f)
        isChatHidden = true
        navView?.isVisible = false
        // If a fragment is tagged EXO_PLAYER_TAG, the Exo controller is turned off; otherwise the
        // YouTube custom controls and panel are hidden. onPictureInPictureModeChanged restores
        // them in the same way.
        if (supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG) != null) {
            exoFragment.playerView?.useController = false
        } else {
            youtubeFragment.yt_custom_controller?.isVisible = false
            youtubeFragment.panel?.isVisible = false
        }
        enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // The controls come back only when leaving picture-in-picture.
        if (!isInPictureInPictureMode) {
            if (supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG) != null) {
                exoFragment.playerView?.useController = true
            } else {
                youtubeFragment.yt_custom_controller?.isVisible = true
                youtubeFragment.panel?.isVisible = true
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The Exo player is released on stop only when its tag is in the fragment manager; the
        // YouTube fragment is left alone.
        if (supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG) != null) {
            exoFragment.releasePlayer()
        }
    }

    override fun onUserLeaveHint() {
        // Leaving the app via home enters picture-in-picture on API O and later. Older versions
        // instead release the Exo player if it is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activityPIP()
        } else {
            if (supportFragmentManager.findFragmentByTag(EXO_PLAYER_TAG) != null) {
                exoFragment.releasePlayer()
            }
        }
    }
}
