/*
 * Defines the message object exchanged between client and server, along with helpers that check
 * links users enter for playback. A Packet has a Type plus many optional fields, and each kind of
 * message fills only the fields it needs. Nested classes describe clients, their permissions, the
 * shared player state and chat messages. The PlayerUrl helpers report results through callbacks:
 * the YouTube link check runs on the caller's thread, while the other-URL check and the title
 * lookup each start a new thread and call back from it.
 */
package xyz.ixlaren.mywatchparty.net

import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import xyz.ixlaren.mywatchparty.main.mainFragments.Top.ExoFragment

/**
 * The constructor requires only type; every other field starts as zero, false or null and is set
 * after construction.
 */
class Packet(var type: Type) {
    class PlayerUrl(var source: PlayerUrlType, var url: String) {
        /**
         * Two PlayerUrls are equal when both the url text and the source type match.
         */
        override fun equals(other: Any?): Boolean {
            if (other is PlayerUrl) {
                return other.url == url && other.source == source
            }
            return false
        }

        companion object {
            /**
             * Calls back exactly once, synchronously, with the captured video id or null; for
             * example "youtu.be/abc_12" yields "abc_12" and "youtube.com/watch?v=XYZ&t=5" yields
             * "XYZ". Because find() is used, the match may start anywhere in the string.
             */
            fun validateYouTubeUrl(url: String, callback: (result: String?) -> Unit) {
                // An empty string skips matching and goes straight to the null callback.
                if (url != "") {
                    val pattern = Pattern.compile("(?:https?://)?(?:youtu\\.be/|(?:www\\.|m\\.)?youtube\\.com/(?:watch|v|embed)(?:\\.php)?(?:\\?.*v=|/))([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(url)
                    if (matcher.find()) {
                        callback(matcher.group(1))
                        return
                    }
                }
                callback(null)
            }

            // Checks with a HEAD request whether the URL serves a supported media type
            fun validateOtherUrl(url: String, callback: (result: String?) -> Unit) {
                // Blocking network I/O happens here, so the callback runs on this worker thread
                // rather than the caller's.
                thread {
                    var result = false

                    try {
                        var url_c = url
                        // Input without a scheme is tried over https.
                        if (!url_c.startsWith("http://") && !url_c.startsWith("https://"))
                            url_c = "https://$url_c"
                        val connection = URL(url_c).openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "HEAD"
                        connection.connect()

                        // Only status 200 counts; any other status or any exception leaves result
                        // false.
                        if (connection.responseCode == 200) {
                            val ctype = connection.getHeaderField("Content-Type")
                            for (format in ExoFragment.SUPPORTED_FORMATS)
                                // The video/ and audio/ forms are compared ignoring case, but
                                // application/ is compared exactly. Because the whole header must
                                // equal the type, a value that carries parameters after a
                                // semicolon does not match.
                                if (ctype.equals("video/$format", ignoreCase = true)
                                    || ctype.equals("audio/$format", ignoreCase = true)
                                    || ctype == "application/$format"
                                ) {
                                    result = true
                                    break
                                }
                        }
                        connection.disconnect()
                    } catch (ignored: Exception) {
                    }

                    // On success the callback receives the url as given, not the copy with the
                    // added scheme.
                    callback(if (result) url else null)
                }
            }

            /**
             * Runs on a new thread and always calls back with a string. On any failure, such as a
             * network error, a missing body or an empty items array, it falls back to a watch link
             * built from the id.
             */
            fun getVideoTitle(id: String, callback: (result: String) -> Unit) {
                thread {
                    var title: String
                    val url =
                        URL("https://www.googleapis.com/youtube/v3/videos?id=$id&key=YOUR_API_KEY&part=snippet&fields=items(snippet(title))")

                    try {
                        val response = OkHttpClient().newCall(
                            Request.Builder()
                                .url(url)
                                .build()
                        ).execute()
                        // A null body fails this cast, which is caught below and leads to the
                        // fallback title.
                        val json = JSONObject(response.body?.string() as String)
                        title = json.getJSONArray("items").getJSONObject(0)
                            .getJSONObject("snippet").getString("title")
                    } catch (e: Exception) {
                        title = "https://youtube.com/watch?v=$id"
                    }

                    callback(title)
                }
            }
        }
    }

    class ClientData(val identifier: Int, val username: String, val permissions: Permissions) {
        /**
         * Every permission is granted by default.
         */
        class Permissions {
            var chat = true
            var controls = true
            var player = true
        }
    }

    class Player {
        /**
         * A new Player holds an empty Exo url at position 0 and is paused.
         */
        var url = PlayerUrl(PlayerUrlType.Exo, "")
        var position: Long = 0
        var state: PlayerState = PlayerState.Paused
    }

    var identifier = 0
    var room: String? = null
    var name: String? = null
    var permissions: ClientData.Permissions? = null
    var player: Player? = null
    var username: String? = null
    var locked = false
    var password: String? = null
    var clients: List<ClientData>? = null
    var message: String? = null
    val messages: List<ChatMessage>? = null

    enum class Type {
        Empty,
        CreateRoom,
        JoinRoom,
        Disconnect,
        JoinApprove,
        ClientList,
        Kick,
        Permissions,
        ChatMessage,
        ChatSync,
        PlayerSync,
        RoomLock
    }

    enum class PlayerUrlType {
        Exo,
        YouTube
    }

    enum class PlayerState {
        Paused,
        Buffering,
        Playing
    }

    class ChatMessage {
        var client_id = 0
        var client_username = ""
        var msg_id: Long = 0
        var msg_timestamp: Long = 0
        var msg_body = ""
    }
}
