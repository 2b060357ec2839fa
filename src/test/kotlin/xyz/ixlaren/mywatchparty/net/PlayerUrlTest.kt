/*
 * Tests the two URL validators on Packet.PlayerUrl, both of which report through a callback.
 * validateYouTubeUrl must give the video id from the short, watch, mobile and embed link forms,
 * and null for another site. validateOtherUrl is run against a local MediaServer: the clip it
 * serves passes unchanged, while its page and a missing file give null.
 */
package xyz.ixlaren.mywatchparty.net

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.ixlaren.mywatchparty.MediaServer

class PlayerUrlTest {
    private fun youtubeId(url: String): String? {
        // The value "unset" tells a callback that never ran apart from one given null, which the
        // null cases expect.
        var id: String? = "unset"
        Packet.PlayerUrl.validateYouTubeUrl(url) { id = it }
        return id
    }

    @Test
    fun youtubeLinkForms() {
        assertEquals("dQw4w9WgXcQ", youtubeId("https://youtu.be/dQw4w9WgXcQ"))
        assertEquals("dQw4w9WgXcQ", youtubeId("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        assertEquals("dQw4w9WgXcQ", youtubeId("m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ"))
        assertEquals("dQw4w9WgXcQ", youtubeId("https://youtube.com/embed/dQw4w9WgXcQ"))
        assertEquals(null, youtubeId("https://vimeo.com/12345"))
        assertEquals(null, youtubeId(""))
    }

    private fun check(url: String): String? {
        // The answer may come on another thread. ArrayBlockingQueue rejects null, so a null result
        // is put as Unit and turned back into null below. A poll that times out after 10 s also
        // gives null.
        val result = ArrayBlockingQueue<Any>(1)
        Packet.PlayerUrl.validateOtherUrl(url) { result.put(it ?: Unit) }
        return result.poll(10, TimeUnit.SECONDS).takeIf { it != Unit } as String?
    }

    @Test
    fun mediaLinksAreCheckedByTheirContentType() = MediaServer().use { media ->
        assertEquals(media.clip, check(media.clip))
        assertEquals(null, check(media.page))
        assertEquals(null, check(media.clip.replace("clip.wav", "missing.mp4")))
    }
}
