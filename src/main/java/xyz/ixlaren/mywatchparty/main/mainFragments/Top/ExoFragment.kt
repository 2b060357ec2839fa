/*
 * Plays party media in an ExoPlayer view with custom controls and keeps it in step with the shared
 * player state held by NetworkClient. onCreateView wires the buttons, onResume builds the player
 * when there is none and loads the party URL, and onDestroy releases it. Local changes flow
 * outward: the state listener reports play and pause through change_player_state, and the
 * analytics listener reports seeks through seek_video. Each report is skipped when the network
 * state already matches, so changes applied from the network are not sent back. The public methods
 * setPlayerMedia, seekMedia, playMedia and pauseMedia act only on exoPlayer and do nothing while
 * it is null.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Top

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.ui.PlayerView

import kotlin.math.abs

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class ExoFragment : Fragment() {

    /**
     * Assigned in onCreate by casting the host activity, so the cast throws if the fragment is
     * hosted by any other activity.
     */
    lateinit var mainActivity: MainActivity

    /**
     * Null until onResume calls initializePlayer, and reset to null by releasePlayer so that the
     * next onResume builds a fresh player.
     */
    private var exoPlayer: SimpleExoPlayer? = null
    private lateinit var rootView: View
    private var exo_play_pause: ImageButton? = null
    private var exo_fb: ImageButton? = null
    private var exo_ff: ImageButton? = null
    private var exo_settings: ImageButton? = null
    private var exo_pip: ImageButton? = null
    private var exo_toggle_chat: ImageButton? = null
    private var exo_toggle_fullscreen: ImageButton? = null
    private var exo_settings_menu: ConstraintLayout? = null
    private var exo_buffering_pb: ProgressBar? = null
    /**
     * Public; set in initializePlayer from rootView and cleared with the player in releasePlayer.
     */
    var playerView: PlayerView? = null
    private var exo_buttons: ConstraintLayout? = null
    /**
     * Set only when the player reports STATE_ENDED and cleared on every other state change while
     * the source is Exo; the play button reads it to restart from zero.
     */
    private var isEnded = false
    /**
     * Bound to the main looper, so the delayed orientation resets run on the UI thread.
     */
    val mHandler = Handler(Looper.getMainLooper())

    companion object {
        val SUPPORTED_FORMATS = arrayOf(
            "mp4",
            "fmp4",
            "webm",
            "matroska",
            "x-matroska",
            "octet-stream",
            "mp3",
            "ogg",
            "wav",
            "x-wav",
            "mpeg-ts",
            "mpeg-ps",
            "flv",
            "x-flv",
            "ts"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = requireActivity() as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Kept in a field because initializePlayer looks up exo_player_view from it later, so
        // onCreateView must run before the first onResume.
        rootView = inflater.inflate(R.layout.fragment_exo, container, false)

        exo_buttons = rootView.findViewById(R.id.exo_buttons)
        exo_play_pause = rootView.findViewById(R.id.exo_play_pause)
        exo_fb = rootView.findViewById(R.id.exo_fb)
        exo_ff = rootView.findViewById(R.id.exo_ff)
        exo_buffering_pb = rootView.findViewById(R.id.exo_buffering_pb)
        exo_settings_menu = rootView.findViewById(R.id.exo_settings_menu)
        exo_settings = rootView.findViewById(R.id.exo_settings)
        exo_pip = rootView.findViewById(R.id.exo_pip)
        exo_toggle_fullscreen = rootView.findViewById(R.id.exo_toggle_fullscreen)
        exo_toggle_chat = rootView.findViewById(R.id.exo_toggle_chat)

        // Set toggle_fullscreen icon
        if (mainActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            exo_toggle_fullscreen?.setImageResource(R.drawable.ic_exit_fullscreen)
        if (mainActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            exo_toggle_fullscreen?.setImageResource(R.drawable.ic_go_fullscreen)

        // The icon is switched at once rather than waiting for the state listener. When the media
        // has ended, play is called and then the position is reset to 0; that seek raises a
        // discontinuity, which the analytics listener may report.
        exo_play_pause?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (exoPlayer?.isPlaying == true) {
                    exoPlayer?.pause()
                    exo_play_pause?.setImageResource(R.drawable.yt_play)
                } else {
                    exoPlayer?.play()
                    exo_play_pause?.setImageResource(R.drawable.yt_pause)
                    if (isEnded)
                        seekMedia(0)
                }
            }
        })

        exo_fb?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Allows to seek backward by 5 seconds
                var currentposition = 0L
                // For example, at 3000 ms the target is 0, and at 12000 ms it is 7000.
                if (exoPlayer!!.currentPosition > 5000L)
                    currentposition = exoPlayer!!.currentPosition - 5000L
                NetworkClient.INSTANCE.seek_video(currentposition)
            }
        })

        exo_ff?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Allows to seek forward by 10 seconds
                var currentposition = exoPlayer!!.duration
                // Forward skips 10 s only when more than 10 s remain; otherwise the target is the
                // end. The seek goes through the network so every peer moves together rather than
                // seeking locally.
                if (exoPlayer!!.duration - exoPlayer!!.currentPosition > 10000L)
                    // For example, with duration 60000 and position 55000 only 5000 remain, so the
                    // target is 60000; at position 20000 the target is 30000.
                    currentposition = exoPlayer!!.currentPosition + 10000L
                NetworkClient.INSTANCE.seek_video(currentposition)
            }
        })

        exo_settings?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Each tap flips the menu between shown and hidden.
                exo_settings_menu?.isVisible = !(exo_settings_menu?.isVisible!!)
            }
        })

        // Picture-in-picture needs API 26 (O), so on older devices the button is hidden instead of
        // wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            exo_pip?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    mainActivity.activityPIP()
                }
            })
        } else {
            exo_pip?.isVisible = false
        }

        exo_toggle_chat?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // In landscape the chat is toggled in place. In portrait both branches first
                // select the chat tab in the bottom navigation and then show or hide the chat.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mainActivity.isChatHidden) {
                        ChatFragment.INSTANCE?.showChatLandscape()
                    } else {
                        ChatFragment.INSTANCE?.hideChatLandscape()
                    }
                } else {
                    if (mainActivity.isChatHidden) {
                        mainActivity.navView?.selectedItemId = R.id.navigation_chat
                        ChatFragment.INSTANCE?.showChatPortrait()
                    } else {
                        mainActivity.navView?.selectedItemId = R.id.navigation_chat
                        ChatFragment.INSTANCE?.hideChatPortrait()
                    }
                }
            }
        })

        exo_toggle_fullscreen?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The orientation is forced to the opposite one, and 5000 ms later it is
                    // handed back to the sensor so rotating the device works again. Each tap posts
                    // its own runnable, and none are removed.
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    // Toggle auto-rotation after 5 seconds
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                        }
                    }, 5000)
                } else {
                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    // Entering landscape also hides the chat immediately rather than through the
                    // normal landscape hide.
                    ChatFragment.INSTANCE?.hideChatLandscapeImmediate()
                    // Toggle auto-rotation after 5 seconds
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                        }
                    }, 5000)
                }
            }
        })

        return rootView
    }

    /**
     * Any error while loading the URL is swallowed, leaving the player as it was. The media starts
     * playing unless the party is paused.
     */
    fun setPlayerMedia(url: String, position: Long) {
        try {
            val mediaItem = MediaItem.fromUri(url)
            // position is the start offset in milliseconds within the new item.
            exoPlayer?.setMediaItem(mediaItem, position)
            // Set before prepare, so that loading never reports a local pause or play.
            exoPlayer?.playWhenReady = NetworkClient.INSTANCE.player.state != Packet.PlayerState.Paused
            exoPlayer?.prepare()
        } catch (e: Exception) {
            return
        }
    }

    fun seekMedia(position: Long) {
        exoPlayer?.seekTo(position)
    }

    fun getMediaPosition(): Long {
        // Returns 0 while there is no player.
        return exoPlayer?.currentPosition ?: 0
    }

    fun getMediaLength(): Long {
        // Returns 0 while there is no player; ExoPlayer reports C.TIME_UNSET while the duration is
        // not yet known.
        return exoPlayer?.duration ?: 0
    }

    fun pauseMedia() {
        // A null player passes the check but the safe call then does nothing, so this never fails
        // when the player is released. A player still buffering is paused too, so that it does not
        // start on its own once ready.
        if (exoPlayer == null || exoPlayer?.playWhenReady == true) {
            exoPlayer?.pause()
        }
    }

    fun playMedia() {
        // Skips the call when the player is already playing. A buffering player is not playing, so
        // play is called again, which only keeps playWhenReady true.
        if (exoPlayer == null || exoPlayer?.isPlaying == false) {
            exoPlayer?.play()
        }
    }

    /**
     * Builds the player, attaches it to the view and registers both listeners. Any exception ends
     * the setup silently, leaving whatever was assigned so far.
     */
    private fun initializePlayer() {
        try {
            // Create streaming player
            exoPlayer =
                SimpleExoPlayer.Builder(requireContext()).build()

            // Find Exo player view
            playerView = rootView.findViewById<PlayerView>(R.id.exo_player_view)
            playerView!!.player = exoPlayer

            // Media States listener
            exoPlayer?.addListener(object : Player.EventListener {
                // UI updates and network reports happen only while the party source is Exo. The
                // early returns below leave the whole callback, so in those cases the ended and
                // buffering checks and the keepScreenOn update are skipped.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (NetworkClient.INSTANCE.player.url.source == Packet.PlayerUrlType.Exo) {
                        // Check if video is playing or buffering
                        isEnded = false
                        // Ready with playWhenReady means actually playing. If the network already
                        // says Playing, the change came from the network or is already in sync, so
                        // nothing is sent back; otherwise the current position is reported as
                        // playing.
                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            // Reset UI when media is playing
                            exo_buffering_pb?.isVisible = false
                            exo_ff?.isVisible = true
                            exo_play_pause?.setImageResource(R.drawable.yt_pause)
                            exo_buttons?.isVisible = true

                            // Check if media state was changed by network
                            if (NetworkClient.INSTANCE.player.state == Packet.PlayerState.Playing) return

                            // Send state to network
                            NetworkClient.INSTANCE.change_player_state(getMediaPosition(), true)
                        } else if (!playWhenReady) {
                            // Reset UI when media is paused
                            exo_buffering_pb?.isVisible = false
                            // Any state without playWhenReady counts as paused, whether ready or
                            // still buffering, and is reported unless the network already says
                            // Paused.
                            exo_play_pause?.setImageResource(R.drawable.yt_play)
                            exo_buttons?.isVisible = true

                            // Check if media state was changed by network
                            if (NetworkClient.INSTANCE.player.state == Packet.PlayerState.Paused) return

                            // Send state to network
                            NetworkClient.INSTANCE.change_player_state(getMediaPosition(), false)
                        }

                        // Set UI for ended or buffering media
                        if (playbackState == Player.STATE_ENDED) {
                            // Ended hides the forward button, since there is nothing left to skip,
                            // and shows the replay icon.
                            isEnded = true
                            exo_buffering_pb?.isVisible = false
                            exo_ff?.isVisible = false
                            exo_play_pause?.setImageResource(R.drawable.yt_replay)
                            exo_buttons?.isVisible = true
                        }
                        if (playbackState == Player.STATE_BUFFERING) {
                            // While buffering, the controls are replaced by the spinner until a
                            // ready or paused state restores them.
                            exo_buttons?.isVisible = false
                            exo_buffering_pb?.isVisible = true
                        }
                    }

                    // The screen stays on only while playWhenReady is true and the state is
                    // buffering or ready. This line is outside the Exo check, so it also runs for
                    // other sources.
                    playerView!!.keepScreenOn =
                        !(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady)
                }
            })

            // Player seek listener
            exoPlayer?.addAnalyticsListener(object : AnalyticsListener {
                override fun onPositionDiscontinuity(
                    eventTime: AnalyticsListener.EventTime,
                    reason: Int
                ) {
                    if (NetworkClient.INSTANCE.player.url.source != Packet.PlayerUrlType.Exo) {
                        return
                    }
                    // Only seek discontinuities are reported; automatic transitions and other
                    // reasons are ignored.
                    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                        val seek_position = eventTime.currentPlaybackPositionMs
                        // Seeks within 500 ms of the network position are treated as ones applied
                        // from the network and are not sent back. For example, with network
                        // position 30000, a seek to 30200 is dropped and a seek to 31000 is
                        // reported.
                        if (abs(seek_position - NetworkClient.INSTANCE.player.position) < 500) {
                            return
                        }

                        // Send state to network
                        NetworkClient.INSTANCE.seek_video(seek_position)
                    }
                }
            })
        } catch (e: Exception) {
            return
        }
    }

    fun releasePlayer() {
        // Releasing frees the decoder. Nulling both fields lets onResume build a new player and
        // turns the public media methods into no-ops meanwhile.
        exoPlayer?.release()
        exoPlayer = null
        playerView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player lives from the first onResume until the fragment is destroyed; it is not
        // released on pause.
        releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        // The player must exist before setPlayerMedia runs below, or that call would do nothing.
        if (exoPlayer == null) initializePlayer()

        // Hide all controls when in PIP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mainActivity.isInPictureInPictureMode) {
            mainActivity.h_gl?.setGuidelinePercent(1.0f)
            mainActivity.isChatHidden = true
            mainActivity.navView?.isVisible = false
            // useController false stops PlayerView from showing its control overlay. Outside
            // picture-in-picture it is switched back on at every resume.
            playerView?.useController = false
        } else {
            playerView?.useController = true
        }

        // Set media
        if (NetworkClient.INSTANCE.player.url.source == Packet.PlayerUrlType.Exo)
            // Unless the party is paused, the start position adds the time passed since the last
            // sync to the last known position. For example, position 60000 with a sync 2500 ms ago
            // starts playback at 62500 ms, so a viewer joining mid-play lands near the others.
            setPlayerMedia(
                NetworkClient.INSTANCE.player.url.url,
                NetworkClient.INSTANCE.player.position + if (NetworkClient.INSTANCE.player.state == Packet.PlayerState.Paused) 0 else System.currentTimeMillis() - NetworkClient.INSTANCE.lastSync
            )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Set toggle_fullscreen icon
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            // An orientation that is neither landscape nor portrait leaves the icon unchanged, as
            // in onCreateView.
            exo_toggle_fullscreen?.setImageResource(R.drawable.ic_exit_fullscreen)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            exo_toggle_fullscreen?.setImageResource(R.drawable.ic_go_fullscreen)
    }
}
