/*
 * Tests the party's information and options on the party screen: showing and sharing the room id
 * and password, leaving, locking the room, the help link and the theme choice. Intents the screen
 * starts are taken from Robolectric's record of started activities through nextStarted rather than
 * being opened.
 */
package xyz.ixlaren.mywatchparty.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.welcome.WelcomeActivity

class PartyInfoTest : PartyTestBase() {
    @Test
    fun infoShowsTheRoomSharesItAndLeaveReturnsToWelcome() {
        val main = openParty()
        val client = NetworkClient.INSTANCE
        // The id and password shown are the same values the client holds for the room.
        assertEquals(client.room_id, main.findViewById<TextView>(R.id.roomIdInfo).text.toString())
        assertEquals(client.room_password, main.findViewById<TextView>(R.id.roomPassInfo).text.toString())

        click(main, R.id.partyInfo)
        // Sharing goes through a chooser, so the text is read from the intent wrapped inside it.
        val share = nextStarted(main, "the share chooser")
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("Room: ${client.room_id}, Password: ${client.room_password}", text)

        click(main, R.id.btnLeave)
        assertEquals(WelcomeActivity::class.java.name, nextStarted(main, "the welcome screen").component?.className)
    }

    @Test
    fun adminLocksAndUnlocksTheRoomForEveryMember() {
        val main = openParty()
        // bob joins so the test can check that the lock reaches a second member as well as this
        // screen.
        val other = joinedBy("bob")

        click(main, R.id.btnOptions)
        val dialog = ShadowDialog.getLatestDialog()
        val toggle = dialog.findViewById<Button>(R.id.btnToggleLock)
        toggle.performClick()
        // Once the lock is in force, the button offers "Unlock Party" and the lock image's tag
        // reads "locked".
        waitFor("the lock") { toggle.text == "Unlock Party" }
        assertEquals("locked", main.findViewById<ImageView>(R.id.imgLock).tag)
        waitFor("bob seeing the lock") { other.room_locked }

        // A member with the correct id and password is still refused while the room is locked,
        // with the locked reason.
        val late = member()
        late.connect_join("carol", NetworkClient.INSTANCE.room_id, NetworkClient.INSTANCE.room_password)
        waitFor("the refusal") { late.disconnect_reason == "This party is locked!" }

        // A second press unlocks the room for both alice's button and bob's client, and the
        // image's tag returns to "unlocked".
        toggle.performClick()
        waitFor("the unlock") { toggle.text == "Lock Party" && !other.room_locked }
        assertEquals("unlocked", main.findViewById<ImageView>(R.id.imgLock).tag)
    }

    @Test
    fun optionsHelpAndTheme() {
        val main = openParty()
        click(main, R.id.btnOptions)
        val options = ShadowDialog.getLatestDialog()
        // Help starts a VIEW intent for the getting-started page.
        options.findViewById<Button>(R.id.btnHelp).performClick()
        val help = nextStarted(main, "the help page")
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(Uri.parse("http://streamhub.example/getting-started"), help.data)

        options.findViewById<Button>(R.id.btnChangeTheme).performClick()
        val theme = ShadowAlertDialog.getLatestAlertDialog()
        // Item 2, confirmed with the positive button, is saved as theme_num 2 in the "theme"
        // preferences and turns night mode on; idle runs what the click posted, and the default of
        // -1 makes a missing key fail.
        shadowOf(theme).clickOnItem(2)
        theme.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("theme", 0)
        assertEquals(2, prefs.getInt("theme_num", -1))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
