/*
 * Tests MsgsAdapter's row choice and binding inside a launched MainActivity. Rows are built by
 * calling createViewHolder and bindViewHolder directly on a plain FrameLayout parent, with no
 * RecyclerView. The first test checks view types and the one-minute grouping of a sender's
 * messages. The second rebinds one holder from a video row to a join row while the video's title
 * lookup is still pending.
 */
package xyz.ixlaren.mywatchparty.rcv_msgs

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class MsgsAdapterTest : PartyTestBase() {
    /**
     * Client 0 marks an event row, and its username holds the event's kind letter, as in the
     * server's events.
     */
    private fun msg(client: Int, at: Long, body: String = "m") = Packet.ChatMessage().apply {
        client_id = client
        client_username = if (client == 0) "i" else "user$client"
        msg_timestamp = at
        msg_body = body
    }

    private fun bind(adapter: MsgsAdapter, parent: FrameLayout, position: Int): RecyclerView.ViewHolder {
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder
    }

    @Test
    fun rowTypesAndOneMinuteGroups() {
        // Makes client 7's message this device's own.
        NetworkClient.INSTANCE.identifier = 7
        val main = launch(MainActivity::class.java)
        val messages = listOf(
            msg(0, 0), msg(5, 1_000), msg(5, 30_000), msg(5, 59_000), msg(5, 200_000), msg(7, 201_000)
        )
        val adapter = MsgsAdapter(main, messages)
        // Event rows get type 3, this device's own message gets 2 and anyone else's gets 1.
        assertEquals(listOf(3, 1, 1, 1, 1, 2), messages.indices.map { adapter.getItemViewType(it) })

        val parent = FrameLayout(main)
        // Within a minute of each other one sender's messages form a group: the name shows on the
        // first, the time on the last.
        val shown = (1..4).map { bind(adapter, parent, it) as MsgsAdapter.ViewHolder1 }
            .map { (it.msgUser.visibility == View.VISIBLE) to (it.msgTimestamp.visibility == View.VISIBLE) }
        // Client 5's messages at 1 s, 30 s and 59 s form one group. The one at 200 s comes more
        // than a minute later, so it is a group of its own and shows both name and time.
        assertEquals(listOf(true to false, false to false, false to true, true to true), shown)
    }

    @Test
    fun aRowBoundAgainShowsOnlyItsNewMessage() {
        val main = launch(MainActivity::class.java)
        // A video event's body is the player URL as JSON. Binding it sets a click listener and
        // starts a title lookup that is cached in TITLE_CACHE under the url.
        val video = msg(0, 0, """{"source":"YouTube","url":"recycled01"}""").apply { client_username = "v" }
        val join = msg(0, 1_000, "bob joined").apply { client_username = "j" }
        val adapter = MsgsAdapter(main, listOf(video, join))
        val holder = bind(adapter, FrameLayout(main), 0) as MsgsAdapter.ViewHolder3
        assertTrue(holder.msgBox.hasOnClickListeners())

        // Scrolled on before the video's title came back, the row now shows the join.
        adapter.bindViewHolder(holder, 1)
        // Waiting for the title lets the late lookup finish before the row is checked.
        waitFor("the title") { MsgsAdapter.TITLE_CACHE.containsKey("recycled01") }
        assertEquals("bob joined", holder.msgBox.text.toString())
        assertFalse(holder.msgBox.hasOnClickListeners())
    }
}
