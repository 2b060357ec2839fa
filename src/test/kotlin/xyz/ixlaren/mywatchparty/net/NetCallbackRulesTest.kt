/*
 * Checks the member-list and chat rules in NetCallback's default handlers. The first test sets
 * this device's identifier and the admin on the shared NetworkClient.INSTANCE by hand. It then
 * reads the order NetCallback writes into the static PartyMembersFragment.users. The second test
 * runs a host and a late member against the server from PartyTestBase and records every chat sync
 * the member gets.
 */
package xyz.ixlaren.mywatchparty.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments.PartyMembersFragment

class NetCallbackRulesTest : PartyTestBase() {
    private fun client(id: Int) = Packet.ClientData(id, "u$id", Packet.ClientData.Permissions())

    @Test
    fun memberListPutsTheAdminFirstThenThisDevice() {
        val me = NetworkClient.INSTANCE
        // Example: admin 2, this device 3 and input 1,2,3,4 give 2,3,1,4, which is the admin, then
        // this device, then the rest in their given order.
        me.identifier = 3
        me.room_admin = 2
        NetCallback().onClientList(listOf(client(1), client(2), client(3), client(4)))
        assertEquals(listOf(2, 3, 1, 4), PartyMembersFragment.users.map { it.identifier })

        // When this device is the admin, it is listed once, first.
        me.room_admin = 3
        NetCallback().onClientList(listOf(client(1), client(2), client(3)))
        assertEquals(listOf(3, 1, 2), PartyMembersFragment.users.map { it.identifier })

        NetCallback().onClientList(null)
        assertTrue(PartyMembersFragment.users.isEmpty())
    }

    @Test
    fun chatSyncKeepsMessagesFromTheJoinOnAndCountsEachOnce() {
        val host = hostedBy("alice")
        host.send_message("before bob")
        // Gives the host's message time to reach the room's history before bob connects.
        Thread.sleep(200)

        val bob = member()
        val seen = ArrayList<Pair<List<String>, Int>>()
        bob.addListener(object : NetCallback() {
            override fun onChatSync(list: HashMap<Long, Packet.ChatMessage>?, newCount: Int) {
                // The callback runs on the client's thread while the test thread reads seen, hence
                // the lock. Sorting by msg_id gives each sync a fixed order.
                synchronized(seen) { seen += list!!.values.sortedBy { it.msg_id }.map { it.msg_body } to newCount }
            }
        })
        bob.connect_join("bob", host.room_id, host.room_password)
        // The identifier stays 0 until the join is approved.
        waitFor("bob joined") { bob.identifier != 0 }
        host.send_message("after bob")
        waitFor("the message") { synchronized(seen) { seen.any { "after bob" in it.first } } }

        val last = synchronized(seen) { seen.last() }
        // Even so, the list bob is given starts at his join.
        assertFalse("before bob" in last.first)
        // The server resends the whole history; only the one new message counts.
        assertEquals(1, last.second)
        assertEquals(1, last.first.count { it == "after bob" })
    }
}
