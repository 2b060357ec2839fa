/*
 * Tests the member list, the admin's mute and kick, chat delivery with the unread badge, and the
 * return to the welcome screen after a kick or a lost connection. This device always joins as
 * alice through NetworkClient.INSTANCE; other members are separate clients, and a MemberLog
 * records what one of them is told. Rows are read only after laying the list out, since a
 * RecyclerView binds only rows that have been laid out.
 */
package xyz.ixlaren.mywatchparty.main

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.welcome.WelcomeActivity

class MembersChatTest : PartyTestBase() {
    /** What another member's device was last told of the chat and the members. */
    private class MemberLog : NetCallback() {
        /**
         * Written by the other client's callbacks and read by waitFor on the test thread.
         */
        @Volatile var messages: List<Packet.ChatMessage> = emptyList()
        @Volatile var clients: List<Packet.ClientData> = emptyList()
        override fun onChatSync(list: HashMap<Long, Packet.ChatMessage>?, newCount: Int) {
            // Messages arrive as a map keyed by id, so they are sorted by msg_id rather than
            // relying on the map's order.
            messages = list!!.values.sortedBy { it.msg_id }
        }
        override fun onClientList(list: List<Packet.ClientData>?) {
            clients = list!!
        }
    }

    private fun rows(main: MainActivity, id: Int): RecyclerView = main.findViewById(id)

    /**
     * Lays the list out on every call, so rows that arrived since the last call exist; returns
     * null while the position has no row, which lets waitFor keep polling.
     */
    private fun rowText(list: RecyclerView, position: Int, id: Int): String? {
        laidOut(list)
        return list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    }

    @Test
    fun membersListAdminFirstThenYouWithReadOnlyDialogForNonAdmins() {
        // bob creates the room and is its admin; carol joins before alice, so the list holds three
        // members.
        val host = hostedBy("bob")
        member().connect_join("carol", host.room_id, host.room_password)
        val main = openParty(host)
        click(main, R.id.btnPartyMembers)
        val list = rows(main, R.id.rvUsers)
        waitFor("three members") { list.adapter?.itemCount == 3 }
        // The admin comes first and this device second, marked "(you)"; only the admin's row shows
        // the admin mark.
        assertEquals("bob", rowText(list, 0, R.id.userName))
        assertEquals("alice (you)", rowText(list, 1, R.id.userName))
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rvuAdmin).visibility)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rvuAdmin).visibility)

        // alice is not admin, so bob's dialog shows his name, the chat switch cannot be toggled
        // and the kick button is gone.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("bob", dialog.findViewById<TextView>(R.id.dia_title).text.toString())
        assertFalse(dialog.findViewById<SwitchCompat>(R.id.canChatSW).isClickable)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnKick).visibility)
    }

    @Test
    fun adminMutesAMemberAndKicksThem() {
        // alice creates the room here, so she is the admin, and bob's log records what he is told.
        val main = openParty()
        val bobLog = MemberLog()
        val bob = joinedBy("bob", bobLog)
        click(main, R.id.btnPartyMembers)
        val list = rows(main, R.id.rvUsers)
        waitFor("bob in the list") { list.adapter?.itemCount == 2 && rowText(list, 1, R.id.userName) == "bob" }

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val chat = dialog.findViewById<SwitchCompat>(R.id.canChatSW)
        assertTrue(chat.isChecked)
        // Switching chat off is checked through the member list that bob's own client receives,
        // with his chat permission false.
        chat.performClick()
        waitFor("bob muted") { bobLog.clients.any { it.username == "bob" && !it.permissions.chat } }

        // A muted member's message is refused: bob receives "No permissions!" from the user "w",
        // and 300 ms later his own message has still not reached anyone's chat.
        bob.send_message("hello")
        waitFor("the notice") { bobLog.messages.any { it.client_username == "w" && it.msg_body == "No permissions!" } }
        Thread.sleep(300)
        assertFalse(bobLog.messages.any { it.msg_body == "hello" })

        // The kick ends bob's session with the kick reason, and alice's list drops to one row.
        dialog.findViewById<Button>(R.id.btnKick).performClick()
        waitFor("bob kicked") { bob.disconnect_reason == "You have been kicked from the party!" }
        waitFor("bob gone") { list.adapter?.itemCount == 1 }
    }

    @Test
    fun chatReachesEveryMemberWithBadgeAndHidingPanel() {
        val main = openParty()
        // msgs is shared and may already hold messages, so its size now is kept and the badge is
        // compared only with the messages after it.
        val seen = ChatFragment.msgs.size
        val bobLog = MemberLog()
        val bob = joinedBy("bob", bobLog)

        bob.send_message("hi all")
        val nav = main.navView!!
        // The badge counts every message that came while the party screen was open.
        waitFor("the unread badge") {
            // The badge must match every new message, bob's join event included, not just his chat
            // message.
            ChatFragment.msgs.any { it.msg_body == "hi all" } && nav.getBadge(R.id.navigation_chat)?.number == ChatFragment.msgs.size - seen
        }

        nav.selectedItemId = R.id.navigation_chat
        waitFor("the chat") { main.findViewById<RecyclerView>(R.id.rvChat) != null }
        assertFalse(nav.getBadge(R.id.navigation_chat)!!.isVisible)
        main.findViewById<EditText>(R.id.typeMsgBox).setText("hello bob")
        click(main, R.id.btnSend)
        waitFor("bob reading it") { bobLog.messages.any { it.msg_body == "hello bob" } }

        val chat = rows(main, R.id.rvChat)
        waitFor("this device's message") { ChatFragment.msgs.lastOrNull()?.msg_body == "hello bob" }
        // count is read only after alice's own message is the last in msgs, so the last three rows
        // are the newest.
        val count = chat.adapter!!.itemCount
        // Bob's join event, bob's message and this device's own message: event, incoming, outgoing.
        assertEquals(listOf(3, 1, 2), (count - 3 until count).map { chat.adapter!!.getItemViewType(it) })
        assertEquals("hello bob", rowText(chat, count - 1, R.id.msgBox))

        // Tapping the header hides the chat list but keeps its space (INVISIBLE); the header then
        // stays unclickable for a time, so the wait advances the looper 700 ms at a time until it
        // can be tapped again.
        click(main, R.id.chatHeader)
        assertTrue(main.isChatHidden)
        assertEquals(View.INVISIBLE, chat.visibility)
        waitFor("the header clickable again") { main.findViewById<View>(R.id.chatHeader).isClickable.also { if (!it) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)) } }
        click(main, R.id.chatHeader)
        assertFalse(main.isChatHidden)
        assertEquals(View.VISIBLE, chat.visibility)
    }

    @Test
    fun kickedMemberReturnsToWelcomeShowingTheReasonOnce() {
        val host = hostedBy("bob")
        val main = openParty(host)
        // bob, the admin, kicks alice; the intent her screen started is used to launch the welcome
        // screen as it would open.
        host.kick_player(NetworkClient.INSTANCE.identifier)
        val intent = nextStarted(main, "the welcome screen")
        val welcome = launch(WelcomeActivity::class.java, intent)
        // The reason appears once as a snackbar and is then cleared from the client.
        assertEquals(listOf("You have been kicked from the party!"), snackTexts(welcome))
        assertEquals(null, NetworkClient.INSTANCE.disconnect_reason)
    }

    @Test
    fun droppedConnectionReturnsToWelcome() {
        val main = openParty()
        // Stopping the server drops alice's connection; stopAll stops it again after the test.
        server?.stop()
        assertEquals(WelcomeActivity::class.java.name, nextStarted(main, "the welcome screen").component?.className)
        assertEquals("You have left the party!", NetworkClient.INSTANCE.disconnect_reason)
    }
}
