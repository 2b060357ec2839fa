/*
 * Checks how the party screen's layout reacts while the Exo player plays a local clip: the resize
 * button, fullscreen with the switch to landscape, the chat toggle and picture-in-picture. Sizes
 * are read from the percentages of the horizontal and vertical guidelines, and settle gives each
 * change 800 ms of looper time before it is checked.
 */
package xyz.ixlaren.mywatchparty.main

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.ixlaren.mywatchparty.MediaServer
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class LayoutTest : PartyTestBase() {
    private fun percent(guideline: Guideline) = (guideline.layoutParams as ConstraintLayout.LayoutParams).guidePercent

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

    @Test
    fun resizeLandscapeChatToggleFullscreenAndPictureInPicture() = MediaServer().use { media ->
        val main = openParty()
        // Playback needs the Exo fragment resumed before its controls, such as the fullscreen and
        // chat toggles, can be clicked.
        NetworkClient.INSTANCE.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.Exo, media.clip))
        waitFor("the Exo player") { main.supportFragmentManager.findFragmentByTag(MainActivity.EXO_PLAYER_TAG)?.isResumed == true }
        val top = main.findViewById<View>(R.id.top_host_fragment)

        // The first press moves the horizontal guideline to 0 and hides the top area; the second
        // puts it back at 0.31.
        click(main, R.id.btnResize)
        settle()
        assertEquals(0f, percent(main.h_gl!!))
        assertFalse(top.isShown)
        click(main, R.id.btnResize)
        settle()
        assertEquals(0.31f, percent(main.h_gl!!))
        assertTrue(top.isShown)

        // Fullscreen only requests landscape; rotate then applies "+land" and delivers the
        // configuration change, after which the bottom navigation is gone and the chat tab is
        // selected.
        click(main, R.id.exo_toggle_fullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        rotate(main, "+land")
        assertEquals(View.GONE, main.navView!!.visibility)
        assertEquals(R.id.navigation_chat, main.navView!!.selectedItemId)
        waitFor("the chat") { main.findViewById<View>(R.id.rvChat) != null }

        // The chat toggle moves the vertical guideline to 1 to hide the chat and back to 0.7 to
        // show it.
        click(main, R.id.exo_toggle_chat)
        settle()
        assertTrue(main.isChatHidden)
        assertEquals(1f, percent(main.v_gl!!))
        click(main, R.id.exo_toggle_chat)
        settle()
        assertFalse(main.isChatHidden)
        assertEquals(0.7f, percent(main.v_gl!!))

        // Entering picture-in-picture also hides the chat and turns off the player view's
        // controls.
        click(main, R.id.exo_pip)
        assertTrue(main.isInPictureInPictureMode)
        assertTrue(main.isChatHidden)
        assertFalse(main.exoFragment.playerView!!.useController)
    }
}
