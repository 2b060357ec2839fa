package xyz.ixlaren.mywatchparty

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.server.PartyServer

/**
 * Runs each test against a fresh party server stand-in, and leaves no session or resumed screen
 * behind for the next test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PartyTestBase {
    open val serverProtocol = 3
    var server: PartyServer? = null
    /**
     * Every screen from launch is kept here so stopAll can take it down.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private val clients = ArrayList<NetworkClient>()

    @Before
    fun startServer() {
        server = PartyServer(serverProtocol).start()
    }

    @After
    fun stopAll() {
        try {
            // Newest screens pause first. runCatching keeps one screen's failure from leaving the
            // others resumed.
            controllers.reversed().forEach { runCatching { it.pause() } }
            // What the screens' listeners posted before they paused runs while the screens are
            // still there, as it would on a device.
            shadowOf(Looper.getMainLooper()).idle()
            // Stopped and destroyed only after the looper ran what the pauses posted.
            controllers.reversed().forEach { runCatching { it.stop().destroy() } }
            // The other members' clients leave before this device's shared client.
            clients.forEach { it.disconnect() }
            val client = NetworkClient.INSTANCE
            if (client.isConnected) {
                // Cleared so the wait below sees only the reason set when this session ends.
                client.disconnect_reason = null
                client.disconnect()
                // Its receiving thread then ends the session once more; that must be over before
                // the next test starts one on the same client.
                waitFor("the session's end") { client.disconnect_reason != null }
            }
        } finally {
            // In finally, so the server stops even when teardown throws; each test starts its own.
            server?.stop()
        }
    }

    /**
     * Recorded before setup, so a screen is taken down even if its setup throws.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Leaves the screen for a moment and comes back to it. */
    fun pauseAndResume(activity: Activity) {
        // first throws unless the activity came from launch.
        controllers.first { it.get() === activity }.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Turns the device; the activity handles the change itself, as its manifest says. */
    fun rotate(activity: Activity, qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        // The configuration is read back after setQualifiers, so the activity gets the turned one.
        controllers.first { it.get() === activity }.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Another member of the party: a client of its own, as a second device would have. That device
     * has chat and member lists of its own, so this one's default listener, which fills the shared
     * lists of this device's screens, is taken out.
     */
    fun member(): NetworkClient = NetworkClient().also {
        // Reflection on the private field; renaming "listeners" in NetworkClient breaks this.
        val listeners = NetworkClient::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        (listeners.get(it) as ArrayList<*>).clear()
        clients += it
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // A 10 s wall-clock limit: replies come over real sockets, which looper time does not
        // speed up.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the network threads time to deliver.
            Thread.sleep(20)
        }
        // One more pass, so what the last reply posted has run before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** This device creates a party (as the menu's Create does) or joins one, then opens the party screen. */
    fun openParty(room: NetworkClient? = null): MainActivity {
        if (room == null) NetworkClient.INSTANCE.connect_create("alice")
        else NetworkClient.INSTANCE.connect_join("alice", room.room_id, room.room_password)
        // Joined once the room id has its 6 characters and an admin is known.
        waitFor("the join") { NetworkClient.INSTANCE.room_id.length == 6 && NetworkClient.INSTANCE.room_admin != 0 }
        return launch(MainActivity::class.java)
    }

    /** Another member with a party of its own that this device then joins. */
    fun hostedBy(name: String): NetworkClient {
        val host = member()
        host.connect_create(name)
        waitFor("the room") { host.room_id.length == 6 }
        return host
    }

    /** Another member joins this device's party; the listener hears that member's events. */
    fun joinedBy(name: String, listener: NetCallback? = null): NetworkClient {
        val other = member()
        listener?.let { other.addListener(it) }
        other.connect_join(name, NetworkClient.INSTANCE.room_id, NetworkClient.INSTANCE.room_password)
        // The identifier stays 0 until the server has taken this member in.
        waitFor("$name joining") { other.identifier != 0 }
        return other
    }

    fun nextStarted(activity: Activity, what: String): Intent {
        var intent: Intent? = null
        // nextStartedActivity hands each intent out once, so it is kept as soon as it is seen.
        waitFor(what) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The texts of the snackbars the screen shows, newest last. */
    fun snackTexts(activity: Activity) = snackTexts(activity.window.decorView)

    fun snackTexts(root: View): List<String> {
        val found = ArrayList<String>()
        fun visit(view: View) {
            // Searches the whole view tree depth-first, so earlier-added snackbars come first.
            if (view.id == R.id.snack_text) found += (view as TextView).text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        visit(root)
        return found
    }

    /** Lays a list out on a phone-sized screen, so its rows exist as the user would see them. */
    fun laidOut(list: RecyclerView): RecyclerView {
        // An exact 1080 x 4000 px size, tall enough that every row gets a view holder by its
        // adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Lets what the click handler posted run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
