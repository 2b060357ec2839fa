// Stand-in for the party server that the app talks to (NetworkClient.ADDRESS for rooms, REST_ADDRESS
// for the protocol check), which can't be had here. It speaks the app's own protocol: framed,
// encrypted Packets for rooms, members, permissions, chat and the synced player.
package xyz.ixlaren.mywatchparty.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.net.PacketCodec
import xyz.ixlaren.mywatchparty.net.ServerInfo

class PartyServer(private val protocol: Int = 3) {
    private val gson = Gson()
    private val rooms = HashMap<String, Room>()
    private var nextClient = 1
    private var nextMessage = 1L
    private var roomSocket: ServerSocket? = null
    private var accepting: Thread? = null
    private var http: HttpServer? = null

    private class Room(val id: String, val password: String) {
        val members = LinkedHashMap<Int, Member>()
        var admin = 0
        var locked = false
        var player = Packet.Player()
        val messages = ArrayList<Packet.ChatMessage>()
    }

    private inner class Member(val socket: Socket, val identifier: Int, val username: String, val room: Room) {
        val permissions = Packet.ClientData.Permissions()
        private val output = DataOutputStream(socket.getOutputStream())
        private val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(PacketCodec.SECRET_KEY, "AES"), IvParameterSpec(PacketCodec.SECRET_IV))
        }

        // Frames are written in order, one at a time, on the caller's thread (PacketCodec.send
        // writes each from a thread of its own, which does not keep their order).
        @Synchronized
        fun send(json: JsonObject) {
            val data = cipher.doFinal(json.toString().toByteArray())
            try {
                output.write(NetworkClient.HEADER)
                output.writeInt(data.size)
                output.write(data)
                output.flush()
            } catch (ignored: Exception) {
            }
        }
    }

    fun start(port: Int = 20333, httpPort: Int = 33302): PartyServer {
        val loopback = InetAddress.getLoopbackAddress()
        http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0).apply {
            createContext("/") { exchange ->
                val info = ServerInfo().apply { protocol = this@PartyServer.protocol; version = "1.0" }
                val body = gson.toJson(info).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, port)) }
        roomSocket = server
        accepting = thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    // Returns once the room port is free: the socket is closed only when accept() has returned.
    fun stop() {
        roomSocket?.close()
        accepting?.join()
        http?.stop(0)
        synchronized(this) {
            rooms.values.flatMap { it.members.values }.forEach { it.socket.close() }
            rooms.clear()
        }
    }

    private fun packet(type: Packet.Type, messages: List<Packet.ChatMessage>? = null, fill: Packet.() -> Unit = {}): JsonObject {
        val json = gson.toJsonTree(Packet(type).apply(fill)).asJsonObject
        if (messages != null) json.add("messages", gson.toJsonTree(messages))
        return json
    }

    private fun refuse(socket: Socket, reason: String) {
        val member = Member(socket, 0, "", Room("", ""))
        member.send(packet(Packet.Type.Disconnect) { message = reason })
        socket.close()
    }

    private fun serve(socket: Socket) {
        val codec = PacketCodec(DataInputStream(socket.getInputStream()), DataOutputStream(socket.getOutputStream()))
        val first = codec.recv() ?: return socket.close()
        val member = synchronized(this) {
            val room = when (first.type) {
                Packet.Type.CreateRoom -> newRoom()
                Packet.Type.JoinRoom -> {
                    val room = rooms[first.room]
                    val reason = when {
                        room == null -> "Room not found!"
                        room.password != first.password -> "Wrong password!"
                        room.locked -> "This party is locked!"
                        else -> null
                    }
                    if (reason != null) return refuse(socket, reason)
                    room!!
                }
                else -> return socket.close()
            }
            val member = Member(socket, nextClient++, first.username ?: "", room)
            if (room.members.isEmpty()) room.admin = member.identifier
            member.send(packet(Packet.Type.JoinApprove) {
                this.room = room.id
                password = room.password
                identifier = member.identifier
                player = room.player
            })
            room.members[member.identifier] = member
            event(room, "j", "${member.username} joined the party")
            sendClientList(room)
            member
        }
        try {
            while (true) {
                val pkt = codec.recv() ?: break
                synchronized(this) { handle(member, pkt) }
            }
        } finally {
            synchronized(this) { leave(member) }
        }
    }

    private fun newRoom(): Room {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var id: String
        do { id = (1..6).map { chars.random() }.joinToString("") } while (rooms.containsKey(id))
        val room = Room(id, (1..6).map { chars.random() }.joinToString(""))
        rooms[id] = room
        return room
    }

    private fun handle(member: Member, pkt: Packet) {
        val room = member.room
        val isAdmin = member.identifier == room.admin
        when (pkt.type) {
            Packet.Type.ChatMessage -> if (member.permissions.chat) {
                addMessage(room, member.identifier, member.username, pkt.message ?: "")
            }
            Packet.Type.PlayerSync -> {
                val player = pkt.player ?: return
                val newUrl = player.url != room.player.url
                if (newUrl && !member.permissions.player || !newUrl && !member.permissions.controls) return
                room.player = player
                broadcast(room, packet(Packet.Type.PlayerSync) { this.player = player })
                if (newUrl) event(room, "v", gson.toJson(player.url))
            }
            Packet.Type.Kick -> if (isAdmin) {
                val target = room.members[pkt.identifier] ?: return
                target.send(packet(Packet.Type.Disconnect) { message = "You have been kicked from the party!" })
                target.socket.close()
            }
            Packet.Type.Permissions -> if (isAdmin) {
                val target = room.members[pkt.identifier] ?: return
                val permissions = pkt.permissions ?: return
                target.permissions.chat = permissions.chat
                target.permissions.controls = permissions.controls
                target.permissions.player = permissions.player
                sendClientList(room)
            }
            Packet.Type.RoomLock -> if (isAdmin) {
                room.locked = pkt.locked
                broadcast(room, packet(Packet.Type.RoomLock) { locked = room.locked })
            }
            else -> {}
        }
    }

    private fun leave(member: Member) {
        val room = member.room
        member.socket.close()
        if (room.members.remove(member.identifier) == null) return
        if (room.members.isEmpty()) {
            rooms.remove(room.id)
            return
        }
        event(room, "l", "${member.username} left the party")
        if (room.admin == member.identifier) {
            val next = room.members.values.first()
            room.admin = next.identifier
            event(room, "i", "${next.username} is now the admin")
        }
        sendClientList(room)
    }

    private fun event(room: Room, kind: String, body: String) = addMessage(room, 0, kind, body)

    private fun addMessage(room: Room, clientId: Int, username: String, body: String) {
        room.messages += Packet.ChatMessage().apply {
            client_id = clientId
            client_username = username
            msg_id = nextMessage++
            msg_timestamp = System.currentTimeMillis()
            msg_body = body
        }
        broadcast(room, packet(Packet.Type.ChatSync, room.messages))
    }

    private fun sendClientList(room: Room) {
        val clients = room.members.values.map { Packet.ClientData(it.identifier, it.username, it.permissions) }
        broadcast(room, packet(Packet.Type.ClientList) {
            identifier = room.admin
            this.clients = clients
        })
    }

    private fun broadcast(room: Room, json: JsonObject) = room.members.values.forEach { it.send(json) }
}

/** Runs the stand-in alone; -Dparty.protocol raises the protocol version it reports. */
fun main() {
    PartyServer(System.getProperty("party.protocol", "3").toInt()).start()
    println("Party server stand-in on 127.0.0.1: rooms at port 20333, protocol check at port 33302")
    Thread.currentThread().join()
}
