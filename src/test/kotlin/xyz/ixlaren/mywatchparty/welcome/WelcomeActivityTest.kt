/*
 * Drives WelcomeActivity under Robolectric against the PartyServer started by PartyTestBase. Input
 * goes in through the EditTexts and clicks. Outcomes are read from the intent the activity starts
 * (nextStarted), the snackbar texts, shared preferences and the shared NetworkClient.INSTANCE. The
 * join test uses a second client as the room's admin to create the room and to lock or unlock it.
 * The unreachable-server test stops the server first.
 */
package xyz.ixlaren.mywatchparty.welcome

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.DialogInterface
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.welcome.welcomeFragments.JoinFragment

class WelcomeActivityTest : PartyTestBase() {
    /**
     * These are the same preference files the activity reads and writes.
     */
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun welcome(username: String): WelcomeActivity {
        val activity = launch(WelcomeActivity::class.java)
        activity.findViewById<EditText>(R.id.usernameText).setText(username)
        return activity
    }

    @Test
    fun launchRestoresUsernameAndTheme() {
        // commit writes at once, so both values are in place before the launch.
        prefs("mywatchparty").edit().putString("Username", "alice").commit()
        prefs("theme").edit().putInt("theme_num", 2).commit()
        val activity = launch(WelcomeActivity::class.java)
        assertEquals("alice", activity.findViewById<EditText>(R.id.usernameText).text.toString())
        // Stored theme 2 maps to night mode on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun createPartyOpensMainActivityWithTheServersRoom() {
        // A name with a space is refused with a snackbar.
        val invalid = welcome("a b")
        click(invalid, R.id.btnCreate)
        assertEquals(listOf("Invalid Username!"), snackTexts(invalid))

        val activity = welcome("alice")
        click(activity, R.id.btnCreate)
        // Robolectric records a started activity rather than running it, so MainActivity is
        // launched with this intent by hand below.
        val intent = nextStarted(activity, "MainActivity")
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val main = launch(MainActivity::class.java, intent)
        // The views holding the room info appear only some time after MainActivity starts.
        waitFor("party info") { main.findViewById<android.widget.TextView>(R.id.roomIdInfo) != null }
        val roomId = main.findViewById<android.widget.TextView>(R.id.roomIdInfo).text.toString()
        val password = main.findViewById<android.widget.TextView>(R.id.roomPassInfo).text.toString()
        // The shown id and password are the server's: another member gets in with them.
        val other = member()
        other.connect_join("bob", roomId, password)
        // room_id is set from the approval, so it matches once bob is in.
        waitFor("bob joining") { other.room_id == roomId }
    }

    private fun joinScreen(username: String): WelcomeActivity {
        val activity = welcome(username)
        click(activity, R.id.btnJoin)
        // btnJoin swaps the JoinFragment into the container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is JoinFragment)
        return activity
    }

    private fun tryJoin(activity: WelcomeActivity, room: String, password: String) {
        activity.findViewById<EditText>(R.id.roomID).setText(room)
        activity.findViewById<EditText>(R.id.roomPass).setText(password)
        click(activity, R.id.btnJoinRoom)
    }

    @Test
    fun joinPartyWithTheRightPasswordAndRefusals() {
        val admin = member()
        // As the room's first member, this client is its admin, so the server honours its RoomLock
        // packets.
        admin.connect_create("admin")
        waitFor("the room") { admin.room_id.length == 6 }

        val screen = joinScreen("bob")
        // The server checks the password before the lock, so a wrong password is refused as such.
        tryJoin(screen, admin.room_id, "nope")
        waitFor("the refusal") { "Wrong password!" in snackTexts(screen) }
        // The next attempt needs the fields enabled again after the refusal.
        waitFor("fields enabled again") { screen.findViewById<EditText>(R.id.roomID).isEnabled }

        admin.stream.send(Packet(Packet.Type.RoomLock).apply { locked = true })
        // Waiting for the broadcast lock makes sure it is in force before bob tries.
        waitFor("the lock") { admin.room_locked }
        tryJoin(screen, admin.room_id, admin.room_password)
        waitFor("the refusal") { "This party is locked!" in snackTexts(screen) }
        waitFor("fields enabled again") { screen.findViewById<EditText>(R.id.roomPass).isEnabled }

        admin.stream.send(Packet(Packet.Type.RoomLock).apply { locked = false })
        waitFor("the unlock") { !admin.room_locked }
        tryJoin(screen, admin.room_id, admin.room_password)
        assertEquals(MainActivity::class.java.name, nextStarted(screen, "MainActivity").component?.className)
        // A successful join also leaves its room in the shared client.
        assertEquals(admin.room_id, NetworkClient.INSTANCE.room_id)

        click(screen, R.id.btnGoBack)
        // btnGoBack takes the JoinFragment out of the container.
        assertFalse(screen.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is JoinFragment)
    }

    @Test
    fun unreachableServerShowsTheFailureAndReenablesTheControls() {
        // Stopping closes both the room port and the protocol check, so the create attempt cannot
        // connect.
        server?.stop()
        val activity = welcome("alice")
        click(activity, R.id.btnCreate)
        waitFor("the failure") { "Could not connect to server!" in snackTexts(activity) }
        // The controls must come back after the failure so the user can try again.
        waitFor("controls enabled again") { activity.findViewById<EditText>(R.id.usernameText).isEnabled }
        assertTrue(activity.findViewById<android.view.View>(R.id.btnCreate).isEnabled)
    }

    @Test
    fun websiteButtonOpensItsPage() {
        val activity = welcome("alice")
        click(activity, R.id.btnWebsite)
        val intent = nextStarted(activity, "the browser")
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://videosite.example/home"), intent.data)
    }

    @Test
    fun themeDialogStoresTheChoiceAndSetsTheNightMode() {
        val activity = welcome("alice")
        click(activity, R.id.btnTheme)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Picks the second item and confirms it. Idling the main looper then runs the work the
        // click posted.
        shadowOf(dialog).clickOnItem(1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, prefs("theme").getInt("theme_num", -1))
        // Choice 1 is stored and maps to night mode off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
