package xyz.ixlaren.mywatchparty.rcv_videos

import xyz.ixlaren.mywatchparty.net.Packet

/**
 * A video seen in the browser's requests: its player URL and the name shown in the list.
 */
class Video(val url: Packet.PlayerUrl, val name: String)
