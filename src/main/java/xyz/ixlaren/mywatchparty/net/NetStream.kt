/*
 * Holds one TCP socket and a PacketCodec built over its streams, which together carry Packets to
 * and from the server. Call connect first: until it succeeds the codec is null, so send does
 * nothing and recv returns null. create_room and join_room fill in a request Packet and send it.
 */
package xyz.ixlaren.mywatchparty.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

class NetStream {
    private var socket = Socket()
    private var codec: PacketCodec? = null

    /**
     * Splits at the last colon, so "host:8080" gives host "host" and port 8080. No colon returns
     * false. A non-numeric port makes toInt throw before the try in the other overload.
     */
    fun connect(address: String): Boolean {
        val i = address.lastIndexOf(':')
        if (i < 0) return false

        val host = address.substring(0, i)
        val port = address.substring(i + 1).toInt()

        return connect(InetSocketAddress(host, port))
    }

    /**
     * Any old connection is dropped first. A connect that fails or times out after 3000 ms returns
     * false and leaves the codec null.
     */
    fun connect(address: SocketAddress): Boolean {
        disconnect()
        return try {
            socket.connect(address, 3000)
            codec = PacketCodec(DataInputStream(socket.getInputStream()), DataOutputStream(socket.getOutputStream()))
            true
        } catch (e: Exception) {
            false
        }
    }

    fun disconnect() {
        if (!socket.isClosed()) {
            socket.close()
        }
        // A socket cannot be reused once closed (also after a failed connect)
        socket = Socket()
        codec = null
    }

    fun send(packet: Packet) {
        codec?.send(packet)
    }

    fun recv(): Packet? {
        return codec?.recv()
    }

    fun create_room(username: String) {
        val packet = Packet(Packet.Type.CreateRoom)
        packet.username = username
        send(packet)
    }

    fun join_room(username: String, room: String, password: String) {
        val packet = Packet(Packet.Type.JoinRoom)
        packet.username = username
        packet.room = room
        packet.password = password
        send(packet)
    }
}
