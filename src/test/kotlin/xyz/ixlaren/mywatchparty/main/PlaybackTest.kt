/*
 * Tests playback shared across the party: play-from-URL for YouTube and media links, Exo playback
 * following the party and sending local controls, a pause that survives buffering and a
 * pause/resume, seek-then-play on YouTube, and replaying a video from a chat event. The Exo tests
 * play MediaServer's 10 s silent clip. bob is a second client whose player field holds what he was
 * last told. The YouTube page is driven by calling the bridge's send methods as the embedded page
 * would.
 */
package xyz.ixlaren.mywatchparty.main

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xyz.ixlaren.mywatchparty.MediaServer
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.main.mainFragments.Top.YoutubeFragment
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class PlaybackTest : PartyTestBase() {
    /**
     * Returns the dialog so a refusal's snackbar can be found in the dialog's own window.
     */
    private fun playFromUrl(main: MainActivity, link: String): android.app.Dialog {
        click(main, R.id.btnPfu)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.pfuTxt).setText(link)
        dialog.findViewById<Button>(R.id.btnPlay).performClick()
        return dialog
    }

    @Test
    fun playFromUrlPlaysYouTubeAndMediaLinksForEveryMember() = MediaServer().use { media ->
        val main = openParty()
        val bob = joinedBy("bob")

        // A youtu.be short link is reduced to its 11-character id, and both this device's YouTube
        // fragment and bob's client get that URL.
        playFromUrl(main, "https://youtu.be/dQw4w9WgXcQ")
        val youtube = Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "dQw4w9WgXcQ")
        waitFor("the YouTube player") { main.supportFragmentManager.findFragmentByTag(MainActivity.YOUTUBE_PLAYER_TAG) is YoutubeFragment }
        waitFor("bob's player") { bob.player.url == youtube }
        // Handed the synced start (play_video starts at 0) plus the time since the sync.
        assertTrue(main.youtubeFragment.guard!! in 0L..2500L)

        playFromUrl(main, media.clip)
        val clip = Packet.PlayerUrl(Packet.PlayerUrlType.Exo, media.clip)
        waitFor("the Exo player") { main.supportFragmentManager.findFragmentByTag(MainActivity.EXO_PLAYER_TAG)?.isResumed == true }
        waitFor("bob's player") { bob.player.url == clip }
        val player = main.exoFragment.playerView!!.player!!
        // The Exo player loads the clip's URL unchanged.
        assertEquals(media.clip, player.currentMediaItem!!.playbackProperties!!.uri.toString())

        // An HTML page is refused with a snackbar in the dialog, and the party keeps playing the
        // clip.
        val dialog = playFromUrl(main, media.page)
        waitFor("the refusal") { "Invalid link and/or unsupported format!" in snackTexts(dialog.window!!.decorView) }
        assertEquals(clip, NetworkClient.INSTANCE.player.url)
    }

    @Test
    fun syncedExoPlaybackFollowsThePartyAndSendsLocalControls() = MediaServer().use { media ->
        val main = openParty()
        val bob = joinedBy("bob")
        bob.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.Exo, media.clip))
        // 10,000 ms is the clip's full length, so this length shows the media has loaded.
        waitFor("the clip loaded") { main.exoFragment.getMediaLength() == 10_000L }
        val player = main.exoFragment.playerView!!.player!!
        // Loading the clip leaves the party playing.
        assertEquals(Packet.PlayerState.Playing, bob.player.state)

        // A local pause (the player view's own control) goes to the party.
        player.pause()
        waitFor("bob paused") { bob.player.state == Packet.PlayerState.Paused }

        // A sync that drifts over 2.5 s re-seeks; a smaller drift is left alone.
        bob.change_player_state(6000, false)
        // The party at 6000 is over 2.5 s from the player near the start, so it seeks; 7000 is 1 s
        // from 6000, so the client's position changes but the player stays at 6000.
        waitFor("the re-seek") { player.currentPosition == 6000L }
        bob.change_player_state(7000, false)
        waitFor("the sync") { NetworkClient.INSTANCE.player.position == 7000L }
        assertEquals(6000L, player.currentPosition)

        click(main, R.id.exo_fb)
        // -5 s from 6000 puts everyone at 1000.
        waitFor("-5 s for everyone") { bob.player.position == 1000L }
        player.seekTo(3000)
        // A seek on the player itself is sent to the party.
        waitFor("the seek bar's position for everyone") { bob.player.position == 3000L }
        // Less than 10 s remain of the 10 s clip: +10 s goes to its end.
        click(main, R.id.exo_ff)
        // 3000 + 10,000 = 13,000 passes the clip's end, so everyone gets 10,000.
        waitFor("the end for everyone") { bob.player.position == 10_000L }
    }

    @Test
    fun thePartysPauseHoldsWhileBufferingAndWhenTheScreenComesBack() = MediaServer().use { media ->
        val main = openParty()
        val bob = joinedBy("bob")
        bob.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.Exo, media.clip))
        waitFor("the clip loaded") { main.exoFragment.getMediaLength() == 10_000L }
        val player = main.exoFragment.playerView!!.player!!

        // The clip is still buffering when bob pauses it.
        bob.change_player_state(6000, false)
        // The paused sync seeks to 6000 and clears playWhenReady.
        waitFor("the re-seek") { player.currentPosition == 6000L }
        assertFalse(player.playWhenReady)
        // A second of loading, then the screen pauses and resumes; neither may restart playback or
        // move the position from 6000.
        Thread.sleep(1000)
        pauseAndResume(main)
        assertFalse(player.playWhenReady)
        assertEquals(6000L, player.currentPosition)
    }

    @Test
    fun playAfterASeekWhilePausedSendsTheSeekPosition() {
        val main = openParty()
        val bob = joinedBy("bob")
        bob.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "dQw4w9WgXcQ"))
        waitFor("the YouTube player") { main.youtubeFragment.isResumed }
        // The device reports a network, the player loads its page, and the page then tells what
        // the embedded player does.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Searches the view tree depth-first and returns the first WebView, or null if there is
        // none.
        fun webView(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
        lateinit var page: YouTubePlayerBridge
        // Ends once the player's web view has a JavaScript interface registered as
        // "YouTubePlayerBridge".
        waitFor("the player page") {
            (shadowOf(webView(main.youtubeFragment.youTubePlayerView!!)).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge?)?.also { page = it } != null
        }
        // The page reports ready, a 100 s video at 1 s, then paused, and that pause goes to the
        // party.
        page.sendYouTubeIFrameAPIReady()
        page.sendReady()
        page.sendVideoDuration("100")
        page.sendVideoCurrentTime("1")
        page.sendStateChange("PAUSED")
        waitFor("bob paused") { bob.player.state == Packet.PlayerState.Paused }

        bob.change_player_state(60_000, false)
        // bob's seek to 60 s while paused is kept as guard; the PLAYING that follows then sends
        // 60,000, not the 1 s the page last reported.
        waitFor("the seek while paused") { main.youtubeFragment.guard == 60_000L }
        page.sendStateChange("PLAYING")
        waitFor("bob playing") { bob.player.state == Packet.PlayerState.Playing }
        assertEquals(60_000L, bob.player.position)
    }

    @Test
    fun videoEventInChatOffersToPlayThatVideoAgain() {
        val main = openParty()
        val first = Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "aaaaaaaaaaa")
        NetworkClient.INSTANCE.play_video(first)
        waitFor("the first video") { NetworkClient.INSTANCE.player.url == first }
        NetworkClient.INSTANCE.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "bbbbbbbbbbb"))
        waitFor("the second video") { NetworkClient.INSTANCE.player.url.url == "bbbbbbbbbbb" }
        assertTrue(main.supportFragmentManager.findFragmentByTag(MainActivity.YOUTUBE_PLAYER_TAG) is YoutubeFragment)

        main.navView!!.selectedItemId = R.id.navigation_chat
        waitFor("the chat") { main.findViewById<RecyclerView>(R.id.rvChat) != null }
        val chat = main.findViewById<RecyclerView>(R.id.rvChat)
        // Each play_video adds a chat event from the user "v" naming its video, so the first
        // video's row is found by its id.
        val row = ChatFragment.msgs.indexOfFirst { it.client_username == "v" && "aaaaaaaaaaa" in it.msg_body }
        laidOut(chat)
        chat.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.msgBox).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("PLAY VIDEO", dialog.findViewById<TextView>(R.id.title_dia).text.toString())
        // Tapping the event offers PLAY VIDEO, and yes sends the first video to the party again.
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        waitFor("the first video again") { NetworkClient.INSTANCE.player.url == first }
    }
}
