/*
 * Serves two fixed responses from the JDK's HttpServer on the loopback address, giving tests a
 * playable audio link and a link to an HTML page. The server starts in init, so the links work
 * once the object exists, and close stops it with no delay; tests hold it in use {} so it stops
 * when the test ends.
 */
package xyz.ixlaren.mywatchparty

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

/** A local web server for media links: a 10 s WAV clip, and a page of an unsupported type. */
class MediaServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which the two links read back from http.address.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val clip get() = "http://127.0.0.1:${http.address.port}/clip.wav"
    val page get() = "http://127.0.0.1:${http.address.port}/page.html"

    init {
        serve("/clip.wav", "audio/wav", wav(seconds = 10))
        serve("/page.html", "text/html", "<html></html>".toByteArray())
        http.start()
    }

    private fun serve(path: String, type: String, body: ByteArray) = http.createContext(path) { exchange ->
        exchange.responseHeaders.add("Content-Type", type)
        val head = exchange.requestMethod == "HEAD"
        // For HEAD, a length of -1 sends no body; for GET the body's exact size goes out as
        // Content-Length.
        exchange.sendResponseHeaders(200, if (head) -1 else body.size.toLong())
        exchange.responseBody.use { if (!head) it.write(body) }
    }

    /** 8 kHz, 8-bit mono silence. */
    private fun wav(seconds: Int): ByteArray {
        // 8000 samples a second at one byte each: 10 s gives 80,000 data bytes, and the RIFF size
        // 36 + 80,000 counts everything after the first 8 bytes.
        val samples = 8000 * seconds
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // WAV fields are little-endian, but DataOutputStream writes big-endian, so each
            // value's bytes are reversed first.
            fun le32(v: Int) = writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            writeBytes("RIFF"); le32(36 + samples); writeBytes("WAVE")
            // The fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, 8000 bytes a second, 1
            // byte per frame, 8 bits per sample.
            writeBytes("fmt "); le32(16); le16(1); le16(1); le32(8000); le32(8000); le16(1); le16(8)
            // In 8-bit PCM, 128 is the zero line, so every sample is silence.
            writeBytes("data"); le32(samples); write(ByteArray(samples) { 128.toByte() })
        }
        return bytes.toByteArray()
    }

    override fun close() = http.stop(0)
}
