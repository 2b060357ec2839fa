/*
 * Tests NetworkClient sessions end to end. The first test uses the PartyServer from PartyTestBase.
 * The other two stop it and start a new one on port 20334, which keeps the protocol check answered
 * on its default HTTP port while freeing port 20333. The test then binds its own ServerSocket on
 * 20333. One such socket never answers, to test the join watchdog. The other lets the test play
 * the room with a PacketCodec over the accepted connection, so it sees exactly the frames the
 * client writes.
 */
package xyz.ixlaren.mywatchparty.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.server.PartyServer

class NetworkClientTest : PartyTestBase() {
    @Test
    fun aBurstOfChatMessagesAllReachTheOtherMemberAndTheSenderStays() {
        val bob = hostedBy("bob")
        // Each sync carries the whole history, so the list is replaced rather than appended to.
        // The count reaches 100 only once every message is in.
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
        // The sleeps below are measured from this start of the first session.
        val started = System.currentTimeMillis()
        alice.disconnect()
        waitFor("the session's end") { alice.disconnect_reason != null }

        // The next party's server answers the protocol check but never approves the join.
        server!!.stop()
        server = PartyServer().start(port = 20334)
        // The socket is bound but never accepts, so it takes the connection yet never answers the
        // CreateRoom.
        ServerSocket().use { silent ->
            silent.reuseAddress = true
            silent.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 20333))
            // The second session starts at about 4 s. Thread.sleep throws on a negative time, so
            // the steps above must finish within that.
            Thread.sleep(started + 4000 - System.currentTimeMillis())
            alice.connect_create("alice")
            // At 5.5 s the first session's five-second watchdog is past due, and the new session
            // must still be up.
            Thread.sleep(started + 5500 - System.currentTimeMillis())
            assertTrue(alice.isConnected)
            // Its own watchdog gives up five seconds after it started.
            waitFor("the join to be given up") { !alice.isConnected }
        }
    }

    @Test
    fun withoutTheRightsNothingIsSentAndABadFrameEndsTheSession() {
        server!!.stop()
        server = PartyServer().start(port = 20334)
        ServerSocket().use { roomPort ->
            roomPort.reuseAddress = true
            roomPort.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 20333))
            val alice = member()
            var listed = false
            alice.addListener(object : NetCallback() {
                override fun onClientList(list: List<Packet.ClientData>?) { listed = true }
            })
            alice.connect_create("alice")
            // The test plays the room's side: alice joins with no rights at all.
            val socket = roomPort.accept().apply { soTimeout = 1000 }
            val output = DataOutputStream(socket.getOutputStream())
            val room = PacketCodec(DataInputStream(socket.getInputStream()), output)
            // connect_create sends CreateRoom as its first frame.
            assertEquals(Packet.Type.CreateRoom, room.recv()!!.type)
            room.send(Packet(Packet.Type.JoinApprove).apply { identifier = 1 })
            waitFor("the approval") { alice.identifier == 1 }
            val none = Packet.ClientData.Permissions().apply { chat = false; controls = false; player = false }
            // The list names client 2 as the admin, so alice is not the admin and only the rights
            // in her own entry apply.
            room.send(Packet(Packet.Type.ClientList).apply { identifier = 2; clients = listOf(Packet.ClientData(1, "alice", none)) })
            waitFor("the rights") { listed }

            // Each of these four calls needs a right alice lacks, so none of them writes a frame.
            alice.send_message("hello")
            alice.change_player_state(1000, true)
            alice.seek_video(2000)
            alice.play_video(Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "dQw4w9WgXcQ"))
            assertNull(room.recv())

            // A frame that does not decrypt ends the session as a lost connection does.
            output.write(NetworkClient.HEADER)
            output.writeInt(5)
            output.write(ByteArray(5))
            output.flush()
            waitFor("the session's end") { !alice.isConnected }
            assertEquals("You have left the party!", alice.disconnect_reason)
            socket.close()
        }
    }
}
