/*
 * Keeps one client's session with a watch-party server. It opens a NetStream, creates or joins a
 * room, then runs a receive loop that applies server packets to local room, player and chat state
 * and passes them to registered NetCallback listeners. Outgoing actions are checked against the
 * admin identifier or the last received permissions before a Packet is sent. A per-connection
 * session number ties the 5-second approval timer to the loop that started it, and disconnect
 * resets all room state on every exit path.
 */
package xyz.ixlaren.mywatchparty.net

import com.google.gson.Gson
import kotlin.concurrent.thread
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkClient {
    /**
     * Keyed by msg_id, so a message repeated in a later ChatSync is stored once; cleared on
     * disconnect.
     */
    private var chat: HashMap<Long, Packet.ChatMessage> = HashMap()

    var player = Packet.Player()
    var lastSync: Long = 0

    var identifier: Int = 0
    var room_id: String = ""
    var room_password: String = ""
    var room_admin: Int = 0
    var room_locked: Boolean = false

    /**
     * Stays null until a ClientList lists this client; the checks compare with == false, so null
     * allows every action.
     */
    private var permissions: Packet.ClientData.Permissions? = null

    var isConnected = false
    private var isApproved = false

    var disconnect_reason: String? = null
    /**
     * Long.MAX_VALUE until JoinApprove, so no message timestamp passes the ChatSync filter before
     * the join is approved.
     */
    private var join_time: Long = Long.MAX_VALUE
    /**
     * Incremented once per processing_loop start; the approval timer compares its captured value
     * with the current one.
     */
    private var sessions = 0

    private var lastPlayerSync: Long = 0
    val stream = NetStream()
    /**
     * Starts with one NetCallback registered; every access is inside synchronized(listeners), so
     * the receive thread and add/remove callers don't iterate and modify the list at once.
     */
    private var listeners = ArrayList(listOf(NetCallback()))

    fun kick_player(identifier: Int) {
        // Sends only when this client's identifier matches the admin from the last ClientList;
        // otherwise nothing is sent and no message is shown. Both fields are 0 before approval and
        // after disconnect.
        if(this.identifier == room_admin) {
            val pkt = Packet(Packet.Type.Kick)
            pkt.identifier = identifier
            stream.send(pkt)
        }
    }

    fun change_permissions(identifier: Int, permissions: Packet.ClientData.Permissions) {
        if(this.identifier == room_admin) {
            val pkt = Packet(Packet.Type.Permissions)
            pkt.identifier = identifier
            pkt.permissions = permissions
            stream.send(pkt)
        }
    }

    fun send_message(msg: String) {
        // Example: with permissions still null, null == false is false, so the message is sent;
        // only an explicit chat = false blocks it.
        if(this.permissions?.chat == false) {
            no_perms_message()
            return
        }
        val pkt = Packet(Packet.Type.ChatMessage)
        pkt.message = msg
        stream.send(pkt)
    }

    fun change_player_state(position: Long, playing: Boolean) {
        if(this.permissions?.controls == false) {
            no_perms_message()
            return
        }

        // The local player is not changed here; it is replaced only when a PlayerSync arrives in
        // the receive loop. The current url is kept.
        val pkt = Packet(Packet.Type.PlayerSync)
        pkt.player = Packet.Player()
        pkt.player!!.url = player.url
        pkt.player!!.position = position
        pkt.player!!.state = if(playing) Packet.PlayerState.Playing else Packet.PlayerState.Paused
        stream.send(pkt)
    }

    fun play_video(url: Packet.PlayerUrl) {
        if(this.permissions?.player == false) {
            no_perms_message()
            return
        }

        // Unlike the other player calls, the url comes from the argument and the player permission
        // is checked instead of controls.
        val pkt = Packet(Packet.Type.PlayerSync)
        pkt.player = Packet.Player()
        pkt.player!!.url = url
        pkt.player!!.position = -2500
        pkt.player!!.state = Packet.PlayerState.Playing
        stream.send(pkt)
    }

    fun seek_video(position: Long) {
        if(this.permissions?.controls == false) {
            no_perms_message()
            return
        }

        val pkt = Packet(Packet.Type.PlayerSync)
        pkt.player = Packet.Player()
        pkt.player!!.url = player.url
        pkt.player!!.position = position
        // Always sends Playing, whatever the current state.
        pkt.player!!.state = Packet.PlayerState.Playing
        stream.send(pkt)
    }

    private fun no_perms_message() {
        val pkt = Packet.ChatMessage()
        // A fixed id of -1 means repeated denials overwrite one chat entry, so listeners are
        // always told of 1 new message.
        pkt.msg_id = -1
        pkt.client_id = 0
        pkt.client_username = "w"
        pkt.msg_timestamp = System.currentTimeMillis()
        pkt.msg_body = "No permissions!"
        chat[pkt.msg_id] = pkt
        synchronized(listeners) {
            for (l in listeners)
                l.onChatSync(chat, 1)
        }
    }

    fun disconnect(message: String? = null, outdated: Boolean = false, forceCallback: Boolean = false) {
        // Resets identifiers, room fields, join_time and player to their pre-join values; room id
        // and password become the string "null".
        stream.disconnect()
        chat.clear()
        identifier = 0
        room_admin = 0
        room_locked = false
        join_time = Long.MAX_VALUE
        room_id = "null"
        room_password = "null"
        this.player = Packet.Player()
        if(message != null)
            // A null message keeps the previous reason.
            disconnect_reason = message
        // isConnected is cleared only after this check, so once a call has run, later calls notify
        // listeners again only if forceCallback is set.
        if(this.isConnected || forceCallback) {
            synchronized(listeners) {
                for (l in listeners)
                    l.onDisconnect(outdated)
            }
        }
        isConnected = false
        isApproved = false
    }

    fun connect_create(username: String) {
        thread {
            internValidate()
            // The callback is forced on failure because isConnected is still false at this point.
            if(!stream.connect(ADDRESS)) {
                disconnect("Could not connect to server!", forceCallback = true)
                return@thread
            }
            stream.create_room(username)
            // Blocks this background thread until the session ends.
            processing_loop()
        }
    }

    fun connect_join(username: String, room: String, password: String) {
        thread {
            internValidate()
            if(!stream.connect(ADDRESS)) {
                disconnect("Could not connect to server!", forceCallback = true)
                return@thread
            }
            stream.join_room(username, room, password)
            processing_loop()
        }
    }

    private fun internValidate() {
        // validateProtocol returns at once and its callback runs later on its own thread; "ok"
        // matches neither branch and changes nothing.
        validateProtocol { v ->
            if(v.equals("outdated", true)) {
                disconnect("Outdated version, please update!", true, true)
            } else if(v.equals("error", true)) {
                disconnect("Could not connect to server!", forceCallback = true)
            }
        }
    }

    private fun processing_loop() {
        isConnected = true
        disconnect_reason = null
        lastSync = System.currentTimeMillis()
        val session = ++sessions

        // Give up if the server has not approved the join within 5 seconds
        thread {
            // Fires once, 5000 ms after the loop starts. Only this session, if still connected but
            // unapproved, is dropped; a later session is left alone.
            Thread.sleep(5000)
            if(isConnected && !isApproved && session == sessions) {
                disconnect("Could not connect to server!")
            }
        }

        while (isConnected) {
            // A null from recv ends the loop and leads to the generic leave message below.
            val pkt = stream.recv() ?: break

            when (pkt.type) {
                Packet.Type.JoinApprove -> {
                    isApproved = true
                    // Missing room or password fields are stored as the string "null", the same
                    // value disconnect sets.
                    room_id = pkt.room ?: "null"
                    room_password = pkt.password ?: "null"
                    identifier = pkt.identifier
                    join_time = System.currentTimeMillis()
                    this.player = pkt.player ?: Packet.Player()
                    synchronized(listeners) {
                        for (l in listeners) {
                            l.onConnect(true)
                            // An empty Player is passed as the old state because there is none
                            // before the join.
                            l.onPlayerSync(player, Packet.Player())
                        }
                    }
                }
                Packet.Type.ClientList -> {
                    // In a ClientList the packet's identifier field is taken as the room admin.
                    room_admin = pkt.identifier
                    if (pkt.clients != null)
                        // If this client is not in the list, permissions becomes null and all
                        // actions are allowed again; a null list leaves permissions unchanged.
                        permissions = pkt.clients!!.firstOrNull { it -> it.identifier == this.identifier }?.permissions
                    synchronized(listeners) {
                        for(l in listeners) {
                            l.onClientList(pkt.clients)
                        }
                    }
                }
                Packet.Type.Disconnect -> {
                    disconnect(pkt.message)
                    // Returns so the leave message after the loop does not replace the server's
                    // message.
                    return
                }
                Packet.Type.RoomLock -> {
                    room_locked = pkt.locked
                    synchronized(listeners) {
                        for(l in listeners)
                            l.onRoomLock(pkt.locked)
                    }
                }
                Packet.Type.PlayerSync -> {
                    if (pkt.player != null) {
                        lastPlayerSync = System.currentTimeMillis()
                        val old = this.player
                        this.player = pkt.player!!
                        synchronized(listeners) {
                            for (l in listeners)
                                l.onPlayerSync(player, old)
                        }
                        // An Empty packet is sent back after every applied sync, then lastSync is
                        // refreshed.
                        stream.send(Packet(Packet.Type.Empty))
                        lastSync = System.currentTimeMillis()
                    }
                }
                Packet.Type.ChatSync -> {
                    var new = 0
                    pkt.messages?.let {
                        for(m in it)
                            // Example: join_time 1000; a message stamped 900 is skipped, one
                            // stamped 1200 with an unseen id is stored and counted, the same id
                            // again is skipped. Listeners are called even when new is 0.
                            if(m.msg_timestamp >= join_time && !chat.containsKey(m.msg_id)) {
                                chat[m.msg_id] = m
                                new++
                            }
                    }
                    synchronized(listeners) {
                        for(l in listeners)
                            l.onChatSync(chat, new)
                    }
                }
                else -> {}
            }
        }
        disconnect("You have left the party!")
    }

    fun addListener(listener: NetCallback) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: NetCallback) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    companion object {
        private const val PROTOCOL_VERSION = 3

        private const val DEBUG = false

        // "mywatchparty" magic followed by three zero bytes and a 1
        val HEADER = byteArrayOf(
            'm'.code.toByte(), 'y'.code.toByte(), 'w'.code.toByte(), 'a'.code.toByte(),
            't'.code.toByte(), 'c'.code.toByte(), 'h'.code.toByte(), 'p'.code.toByte(),
            'a'.code.toByte(), 'r'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(),
            0,0,0, 1
        )

        /**
         * Shared instance used across the app; it already holds the default NetCallback.
         */
        val INSTANCE = NetworkClient()

        val ADDRESS = "server.party.example:20333"
        private const val REST_ADDRESS = "http://server.party.example:33302"

        fun validateProtocol(callback: (String) -> Unit) {
            thread {
                try {
                    // A new client with a 5000 ms connect timeout is built per call; the request
                    // is a plain GET.
                    val rsp = OkHttpClient.Builder()
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(Request.Builder()
                            .url(REST_ADDRESS)
                            .build()
                        ).execute()

                    val j = Gson().fromJson(rsp.body?.charStream(), ServerInfo::class.java);
                    rsp.close()
                    // Example: local 3 and server 4 gives "outdated"; server 3 or lower gives
                    // "ok". Any exception, including a timeout or parse failure, gives "error".
                    if (PROTOCOL_VERSION < j.protocol) {
                        callback("outdated")
                        return@thread;
                    }
                } catch (e: Exception) {
                    callback("error")
                    return@thread;
                }
                callback("ok")
            }
        }
    }
}
