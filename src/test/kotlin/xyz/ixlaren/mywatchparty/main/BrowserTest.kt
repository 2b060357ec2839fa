/*
 * Drives the party screen's browser tab: the address bar, the navigation buttons, and the list of
 * videos picked out of the web view's requests. Each test creates a party, switches the bottom
 * navigation to the browser and waits until the web view exists. Robolectric's shadow web view
 * records loads and history calls rather than fetching pages, and requests are handed straight to
 * the web view client the activity installed.
 */
package xyz.ixlaren.mywatchparty.main

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet

class BrowserTest : PartyTestBase() {
    private fun browser(): Pair<MainActivity, WebView> {
        // The list is held on the class rather than on the screen, so it would carry entries from
        // earlier tests.
        MainActivity.videos.clear()
        val main = openParty()
        main.navView!!.selectedItemId = R.id.navigation_browser
        waitFor("the browser") { main.findViewById<WebView>(R.id.webview) != null }
        return main to main.findViewById(R.id.webview)
    }

    @Test
    fun addressBarAndNavigationButtons() {
        val (main, web) = browser()
        val page = shadowOf(web)
        val bar = main.findViewById<EditText>(R.id.searchbar)
        // Fills the bar and fires the search action as the keyboard would, then returns the URL
        // the shadow last loaded.
        fun go(text: String): String {
            bar.setText(text)
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            return page.lastLoadedUrl
        }
        assertEquals("http://example.org/a", go("http://example.org/a"))
        assertEquals("https://example.com", go("example.com"))
        assertEquals("https://www.google.com/search?q=cute%20cats", go("cute cats"))
        click(main, R.id.btnHome)
        assertEquals("https://google.com", page.lastLoadedUrl)
        click(main, R.id.btnYouTube)
        assertEquals("https://m.youtube.com", page.lastLoadedUrl)
        // The pages the engine went through.
        page.pushEntryToHistory("https://example.com/1")
        page.pushEntryToHistory("https://example.com/2")
        // The shadow's history gives Back somewhere to go; only the counts of goBack and goForward
        // calls are checked.
        click(main, R.id.btnBack)
        assertEquals(1 to 0, page.goBackInvocations to page.goForwardInvocations)
        click(main, R.id.btnForward)
        assertEquals(1 to 1, page.goBackInvocations to page.goForwardInvocations)
        click(main, R.id.btnRefresh)
        // Refresh reloads whatever URL the web view currently holds.
        assertEquals(web.url, page.lastLoadedUrl)

        // A pressed button lights up, and when let go fades out from that colour.
        val home = main.findViewById<View>(R.id.btnHome)
        // The button is held for 300 ms of looper time before it is released.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(main.getColor(R.color.secondary), (home.background as ColorDrawable).color)
    }

    @Test
    fun videosSeenInRequestsAreListedThenPlayedOrDeleted() {
        val (main, web) = browser()
        val client = shadowOf(web).webViewClient
        // A GET for a subresource, not from the main frame, passed to the client the way the web
        // view would pass each request it makes.
        fun request(url: String) = client.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The same watch link twice, an .mp4 file and a stylesheet give exactly two videos: the
        // repeat and the stylesheet add nothing.
        request("https://www.youtube.com/watch?v=abcdefghijk")
        request("https://www.youtube.com/watch?v=abcdefghijk")
        request("http://media.example/movie.mp4")
        request("https://example.com/style.css")
        val counter = main.findViewById<TextView>(R.id.videoCounter)
        // The counter text is waited on as well as the list, since it is a separate view that also
        // has to show the new count.
        waitFor("two videos") { MainActivity.videos.size == 2 && counter.text == "2" }

        click(main, R.id.btnVideos)
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvVideos)
        laidOut(list)
        // The YouTube row's position is looked up, so the test does not depend on the list's
        // order.
        val youtube = MainActivity.videos.indexOfFirst { it.url.source == Packet.PlayerUrlType.YouTube }
        list.findViewHolderForAdapterPosition(youtube)!!.itemView.findViewById<ImageButton>(R.id.btnPlay).performClick()
        // The party receives the YouTube type with the 11-character id from the watch link; the
        // counter then reads 1, so a played video leaves the list.
        waitFor("the party playing it") { NetworkClient.INSTANCE.player.url == Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, "abcdefghijk") }
        assertEquals("1", counter.text)

        click(main, R.id.btnVideos)
        val rest = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvVideos)
        laidOut(rest)
        // The dialog is opened again to get a list of what remains; deleting its one row empties
        // the list and hides the counter.
        rest.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageButton>(R.id.btnDelete).performClick()
        assertEquals(0, MainActivity.videos.size)
        assertFalse(counter.visibility == View.VISIBLE)
    }
}
