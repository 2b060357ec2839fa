/*
 * Puts a custom control overlay on a YouTube player view and keeps it in step with what the player
 * reports. The constructor first registers a tracker with the player and then finds the overlay's
 * views and attaches click handlers. Play and pause call the player directly, but every seek goes
 * through NetworkClient.INSTANCE. onStateChange swaps icons, the spinner and button visibility on
 * each state change, and the full-screen callbacks resize the player view. The orientation and
 * chat buttons act on MainActivity and ChatFragment.INSTANCE, and delayed orientation resets are
 * posted to a main-thread handler.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Top

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.net.NetworkClient

class CustomYoutubeController(private val context: Context,
                              private val playerUi: View,
                              private val youTubePlayer: YouTubePlayer,
                              private val youtubeFragment: YoutubeFragment ) : AbstractYouTubePlayerListener(), YouTubePlayerFullScreenListener {
    /**
     * Fed by the player once it is added as a listener in init; its state and videoDuration drive
     * the play/pause button, while the seek buttons read youtubeFragment.tracker instead.
     */
    private val playerTracker = YouTubePlayerTracker()
    private var panel: View? = null
    internal var mainActivity: MainActivity? = null
    private var btn_play_pause: ImageButton? = null
    private var yt_fb: ImageButton? = null
    private var yt_ff: ImageButton? = null
    private var yt_buffering: ProgressBar? = null
    private var yt_buttons: ConstraintLayout? = null
    private var yt_settings_menu: ConstraintLayout? = null
    /**
     * Bound to the main looper so the delayed orientation resets posted by the full-screen button
     * run on the UI thread.
     */
    internal val mHandler = Handler(Looper.getMainLooper())

    init {
        // Registered before the click handlers are attached, so the play/pause handler reads state
        // that this player reports.
        youTubePlayer.addListener(playerTracker)
        initViews(playerUi)
    }

    private fun initViews(playerUi: View) {

        // The context must be a MainActivity, or this cast throws ClassCastException and the
        // controller cannot be built.
        mainActivity = context as MainActivity
        panel = playerUi.findViewById(R.id.panel)
        yt_settings_menu = playerUi.findViewById(R.id.yt_settings_menu)
        btn_play_pause = playerUi.findViewById(R.id.yt_play_pause)
        yt_buffering = playerUi.findViewById(R.id.yt_buffering)
        yt_fb = playerUi.findViewById(R.id.yt_fb)
        yt_ff = playerUi.findViewById(R.id.yt_ff)
        yt_buttons = playerUi.findViewById(R.id.yt_buttons)

        // The !! throws if the layout has no yt_play_pause view, so the overlay layout must
        // contain it, as it must yt_fb and yt_ff below.
        btn_play_pause!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Any state other than PLAYING, such as paused, buffering or ended, takes the play
                // branch.
                if ( playerTracker.state == PlayerConstants.PlayerState.PLAYING) {
                    youTubePlayer.pause()
                    btn_play_pause!!.setImageResource(R.drawable.yt_play)
                } else {
                    // restart from the beginning once the video has reached its end
                    if (NetworkClient.INSTANCE.player.position >= playerTracker.videoDuration * 1000) NetworkClient.INSTANCE.seek_video(0L)
                    // The check above compares the network player's position with the duration
                    // turned into milliseconds: a 120-second video ends at 120000, so a position
                    // of 120000 or more seeks to 0 before playing.
                    youTubePlayer.play()
                    btn_play_pause!!.setImageResource(R.drawable.yt_pause)
                }
            }
        })

        yt_fb!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Steps back five seconds in milliseconds: at 12.4 seconds this seeks to 7400; at
                // five seconds or less it seeks to 0.
                val seekTime =
                    if ( youtubeFragment.tracker.currentSecond > 5 )
                        (youtubeFragment.tracker.currentSecond - 5) * 1000
                    else 0

                // The seek is sent through NetworkClient, not to youTubePlayer.
                NetworkClient.INSTANCE.seek_video(seekTime.toLong())
            }
        })

        yt_ff!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Jumps ten seconds only while more than 5000 ms remain: with a 100-second video
                // at 50 seconds it seeks to 60000; at 96 seconds only 4000 ms remain, so it seeks
                // to 100000, the end.
                val seekTime =
                    if ( (youtubeFragment.tracker.videoDuration * 1000).toLong() - (youtubeFragment.tracker.currentSecond * 1000) > 5000 )
                        (youtubeFragment.tracker.currentSecond + 10) * 1000
                    else youtubeFragment.tracker.videoDuration * 1000

                NetworkClient.INSTANCE.seek_video(seekTime.toLong())
            }
        })

        playerUi.findViewById<ImageButton>(R.id.btn_settings).setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Any menu that is not VISIBLE becomes visible; a visible one is hidden, since
                // isVisible = false sets GONE.
                yt_settings_menu?.isVisible = yt_settings_menu?.visibility != View.VISIBLE
            }
        })

        val btn_pip = playerUi.findViewById<ImageButton>(R.id.btn_pip)
        // Picture-in-picture needs API 26 (O); on older versions the button is hidden instead of
        // wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btn_pip.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    mainActivity?.activityPIP()
                }
            })
        } else {
            if (btn_pip != null) {
                btn_pip.isVisible = false
            }
        }

        playerUi.findViewById<ImageButton>(R.id.btn_toggle_fullscreen).setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                // check if in landscape mode
                if (mainActivity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Forcing portrait locks the orientation, so the delayed task below hands
                    // control back to the sensor to let the device rotate freely again.
                    mainActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            // hand orientation back to the sensor after 5 seconds
                            mainActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                        }
                    }, 5000)
                } else {
                    mainActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    // Hides the chat right away so it does not sit over the video when the screen
                    // turns landscape.
                    ChatFragment.INSTANCE?.hideChatLandscapeImmediate()

                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            // hand orientation back to the sensor after 5 seconds
                            mainActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                        }
                    }, 5000)
                }
            }
        })

        playerUi.findViewById<ImageButton>(R.id.btn_toggle_chat).setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                // check if in landscape mode
                if (mainActivity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if ( mainActivity?.isChatHidden == true )
                        ChatFragment.INSTANCE?.showChatLandscape()
                    else
                        ChatFragment.INSTANCE?.hideChatLandscape()
                }
                else if ( mainActivity?.isChatHidden == true ) {
                    // In portrait both branches first select the chat tab, then show or hide the
                    // chat according to isChatHidden.
                    mainActivity?.navView?.setSelectedItemId(R.id.navigation_chat)
                    ChatFragment.INSTANCE?.showChatPortrait()
                }
                else {
                    mainActivity?.navView?.setSelectedItemId(R.id.navigation_chat)
                    ChatFragment.INSTANCE?.hideChatPortrait()
                }
            }
        })

    }

    /**
     * No work is done here; the overlay reacts only to state changes and clicks.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {
    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {

        // BUFFERING hides the buttons behind a spinner on a black panel; ENDED shows the replay
        // icon and hides fast-forward; PLAYING clears the panel and shows pause; every other state
        // clears the panel and shows play.
        when (state) {
            PlayerConstants.PlayerState.BUFFERING -> {
                panel?.setBackgroundColor(Color.BLACK)
                yt_buttons?.isVisible = false
                yt_buffering?.isVisible = true
            }
            PlayerConstants.PlayerState.ENDED -> {
                panel?.setBackgroundColor(Color.BLACK)
                yt_buffering?.isVisible = false
                btn_play_pause?.setImageResource(R.drawable.yt_replay)
                yt_ff?.isVisible = false
                yt_buttons?.isVisible = true
            }
            PlayerConstants.PlayerState.PLAYING -> {
                // Alpha 00 makes the panel fully transparent, so the video shows through while it
                // plays.
                panel?.setBackgroundColor(Color.parseColor("#00FFFFFF"))
                yt_buffering?.isVisible = false
                btn_play_pause?.setImageResource(R.drawable.yt_pause)
                yt_ff?.isVisible = true
                yt_buttons?.isVisible = true
            }
            else -> {
                panel?.setBackgroundColor(Color.parseColor("#00FFFFFF"))
                yt_buffering?.isVisible = false
                btn_play_pause?.setImageResource(R.drawable.yt_play)
                yt_ff?.isVisible = true
                yt_buttons?.isVisible = true
            }
        }
    }

    /**
     * Left empty: the duration is read from playerTracker, which gets the same callback.
     */
    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
    }

    /**
     * Left empty: seek buttons read the current second from youtubeFragment.tracker.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
    }

    override fun onYouTubePlayerEnterFullScreen() {
        // Entering full screen makes the player view fill its parent in both directions.
        val lp = playerUi.layoutParams
        lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        playerUi.layoutParams = lp
    }

    override fun onYouTubePlayerExitFullScreen() {
        val lp = playerUi.layoutParams
        // Leaving full screen keeps the full width but lets the height shrink back to the view's
        // content.
        lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        playerUi.layoutParams = lp
    }

}
