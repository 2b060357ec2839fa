package xyz.ixlaren.mywatchparty.net

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.server.PartyServer

class NetworkClientTest : PartyTestBase() {
    @Test
    fun aBurstOfChatMessagesAllReachTheOtherMemberAndTheSenderStays() {
        val bob = hostedBy("bob")
        var seen: List<String> = emptyList()
        bob.addListener(object : NetCallback() {
            override fun onChatSync(list: HashMap<Long, Packet.ChatMessage>?, newCount: Int) {
                seen = list!!.values.map { it.msg_body }
            }
        })
        val alice = member()
        alice.connect_join("alice", bob.room_id, bob.room_password)
        waitFor("alice joining") { alice.identifier != 0 }

        (1..100).forEach { alice.send_message("burst $it") }
        waitFor("the whole burst at bob") { seen.count { it.startsWith("burst ") } == 100 }
        assertTrue(alice.isConnected)
    }

    @Test
    fun anEarlierSessionsWatchdogLeavesTheNextSessionAlone() {
        val alice = member()
        alice.connect_create("alice")
        waitFor("the room") { alice.room_id.length == 6 }
        val started = System.currentTimeMillis()
        alice.disconnect()
        waitFor("the session's end") { alice.disconnect_reason != null }

        // The next party's server answers the protocol check but never approves the join.
        server!!.stop()
        server = PartyServer().start(port = 20334)
        ServerSocket().use { silent ->
            silent.reuseAddress = true
            silent.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 20333))
            Thread.sleep(started + 4000 - System.currentTimeMillis())
            alice.connect_create("alice")
            Thread.sleep(started + 5500 - System.currentTimeMillis())
            assertTrue(alice.isConnected)
            // Its own watchdog gives up five seconds after it started.
            waitFor("the join to be given up") { !alice.isConnected }
        }
    }
}
