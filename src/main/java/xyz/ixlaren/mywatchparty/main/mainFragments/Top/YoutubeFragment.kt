/*
 * Hosts a YouTube player in a fragment and keeps its playback in step with the room state held by
 * NetworkClient. onCreateView inflates the layout and calls initializePlayer, which attaches two
 * ready listeners. The first builds a CustomYoutubeController. The second wires up the tracker,
 * seek bar and fading controls, reloads the saved url and position, and later reports PLAYING and
 * PAUSED changes to the room. Other code drives playback through setPlayerMedia, seekMedia,
 * pauseMedia and playMedia, which take milliseconds while the player works in seconds. The guard
 * field carries a pending position from a load or a paused seek into the next PLAYING report.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Top

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.utils.FadeViewHelper
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.views.YouTubePlayerSeekBar
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.views.YouTubePlayerSeekBarListener
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class YoutubeFragment : Fragment() {

    var youTubePlayerView: YouTubePlayerView? = null
    /**
     * Stays null until the player's onReady fires; every control method uses a safe call on it, so
     * calls made before then do nothing.
     */
    var yPlayer: YouTubePlayer? = null
    /**
     * Registered with the player in onReady; it is the only source for mediaPosition, mediaLength
     * and the paused check in seekMedia.
     */
    val tracker = YouTubePlayerTracker()
    var youTubePlayerSeekBar: YouTubePlayerSeekBar? = null
    lateinit var rootView: View
    lateinit var mainActivity: MainActivity
    /**
     * Pending position in milliseconds, set by setPlayerMedia and by seekMedia while paused, and
     * consumed by the next PLAYING report.
     */
    var guard: Long? = null
    var yt_custom_controller: ConstraintLayout? = null
    var panel: View? = null

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // Assigned here, before onCreateView builds the listeners that pass it on; the cast throws
        // if the fragment sits in any other activity.
        mainActivity = requireActivity() as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_youtube, container, false)
        // Must run after rootView is assigned, because initializePlayer looks up every view inside
        // it.
        initializePlayer()
        return rootView
    }

    private fun initializePlayer()
    {
        //FindViews
        youTubePlayerView = rootView.findViewById(R.id.youtube_player_view)
        //Init Custom Playback Controller
        val customPlayerUi = youTubePlayerView!!.inflateCustomPlayerUi(R.layout.custom_yt_controller)
        //Some necessary setups
        youTubePlayerView!!.addYouTubePlayerListener(object:
            AbstractYouTubePlayerListener() {
            // This listener is registered alongside the one passed to initialize, and its only job
            // is to build the custom controller and register it for player and fullscreen events.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val customPlayerUiController =
                    CustomYoutubeController(mainActivity, customPlayerUi, youTubePlayer,this@YoutubeFragment)//Created a custom controller
                youTubePlayer.addListener(customPlayerUiController)
                youTubePlayerView!!.addFullScreenListener(customPlayerUiController)
            }
        })



        //Initialiting player with the both listeners
        youTubePlayerView!!.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                yPlayer = youTubePlayer
                yPlayer!!.addListener(tracker)
                youTubePlayerSeekBar = rootView.findViewById(R.id.youtube_player_seekbar)
                youTubePlayerSeekBar!!.youtubePlayerSeekBarListener = object :
                    YouTubePlayerSeekBarListener {
                    // The seek bar reports seconds, so 12.5f seeks locally and then sends 12500 ms
                    // to the room.
                    override fun seekTo(time: Float) {
                        yPlayer?.seekTo(time)
                        NetworkClient.INSTANCE.seek_video((time*1000).toLong())
                    }
                }
                yPlayer!!.addListener(youTubePlayerSeekBar!!)

                yt_custom_controller = rootView.findViewById(R.id.yt_custom_controller)
                panel = rootView.findViewById(R.id.panel)
                // The controls fade over 300 ms and hide themselves 3000 ms after showing; tapping
                // the panel toggles them.
                val helper = FadeViewHelper(yt_custom_controller!!)
                helper.animationDuration = 300
                helper.fadeOutDelay = 3000
                yPlayer!!.addListener(helper)
                panel?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View) {
                        helper.toggleVisibility()
                    }
                })
                // Restores the last url and position, with "" and 0L when nothing was stored.
                // Going through setPlayerMedia also sets guard, so the first PLAYING reports the
                // restored position.
                val last_url = MainActivity.getState("url","") as String
                val last_position = MainActivity.getState("position", 0L) as Long
                setPlayerMedia(last_url,last_position)

            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState
            ) {
                super.onStateChange(youTubePlayer, state)
                // Events are reported only while the room's source is YouTube and the shared state
                // differs from the new one, so repeated events send nothing more.
                when(state){
                    PlayerConstants.PlayerState.PLAYING -> {
                        if(NetworkClient.INSTANCE.player.url.source == Packet.PlayerUrlType.YouTube)
                        {
                            if(NetworkClient.INSTANCE.player.state != Packet.PlayerState.Playing)
                            {
                                NetworkClient.INSTANCE.player.state = Packet.PlayerState.Playing
                                NetworkClient.INSTANCE.player.position = mediaPosition
                                // A pending guard overrides the tracker position, here and in what
                                // is sent to the room, once and is then cleared, so only the first
                                // PLAYING after a load or a paused seek uses it.
                                if(guard != null){
                                    NetworkClient.INSTANCE.player.position = guard!!
                                    guard = null
                                }
                                NetworkClient.INSTANCE.change_player_state(NetworkClient.INSTANCE.player.position,true)
                            }
                        }
                    }
                    PlayerConstants.PlayerState.PAUSED ->{
                        if(NetworkClient.INSTANCE.player.url.source == Packet.PlayerUrlType.YouTube)
                        {
                            if(NetworkClient.INSTANCE.player.state != Packet.PlayerState.Paused)
                            {
                                // Sends the tracker's current position in milliseconds, with false
                                // for paused.
                                NetworkClient.INSTANCE.change_player_state(mediaPosition, false)
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
        // Registering the view as a lifecycle observer lets it follow the lifecycle of the
        // fragment's view, so each player view is released when its view is destroyed.
        viewLifecycleOwner.lifecycle.addObserver(youTubePlayerView!!)
    }

    fun setPlayerMedia(url: String, position: Long) {
        // loadVideo takes seconds, so a position of 90000 ms becomes 90.0f.
        guard = position
        yPlayer?.loadVideo(url, position * 0.001f)
    }
    /**
     * Converts the tracker's seconds to whole milliseconds, so 12.345 s becomes 12345.
     */
    val mediaPosition: Long
        get() = (tracker.currentSecond * 1000).toLong()
    val mediaLength: Long
        get() = (tracker.videoDuration * 1000).toLong()
    fun seekMedia(position: Long)
    {
        yPlayer?.seekTo(position * 0.001f)
        // The seek bar progress is in whole seconds, so 12345 ms sets it to 12.
        youTubePlayerSeekBar?.seekBar?.progress = (position * 0.001f).toInt()
        // The guard is set only while paused. The next PLAYING then reports this target rather
        // than whatever the tracker holds at that moment.
        if(tracker.state == PlayerConstants.PlayerState.PAUSED)
            guard = position
    }
    fun pauseMedia()
    {
        yPlayer?.pause()
    }
    fun playMedia()
    {
        yPlayer?.play()
    }

    override fun onResume() {
        super.onResume()
        // isInPictureInPictureMode needs API 26, so older devices always show the controls. In
        // picture-in-picture the guideline moves to 1f and the chat, navigation, controls and
        // panel are all hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(mainActivity.isInPictureInPictureMode)
            {
                mainActivity.h_gl?.setGuidelinePercent(1f)
                mainActivity.isChatHidden = true
                mainActivity.navView?.isVisible = false
                yt_custom_controller?.isVisible = false
                panel?.isVisible = false
            }
            else{
                yt_custom_controller?.isVisible = true
                panel?.isVisible = true

            }
        }
        else{
            yt_custom_controller?.isVisible = true
            panel?.isVisible = true
        }
        // The room position is moved forward by the time since lastSync. For example, 60000 ms
        // stored and a sync 5000 ms ago gives 65000 ms.
        if(NetworkClient.INSTANCE.player.url.source == Packet.PlayerUrlType.YouTube) {
            setPlayerMedia(NetworkClient.INSTANCE.player.url.url,
                NetworkClient.INSTANCE.player.position + System.currentTimeMillis() - NetworkClient.INSTANCE.lastSync
            )
        }
    }
}
